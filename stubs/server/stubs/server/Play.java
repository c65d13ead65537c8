// A stand-in for the game's servers (tests and the start command), not a rebuild of them: the jobs inside the game.
package stubs.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.Wire.Packet;

/**
 * The game socket's answers once a role is in the world, each in the layout its client handler reads: the bag, the
 * equipment and the item cache of the enter reply (RoleManager 516), bag and depot actions (ShopPanel, groups 4, 5,
 * 7), skills and talents (SkillMenuHandler, 6 and 2), tasks (TaskHandler, 8), mail (MailPage, 11), chat
 * (ChatController, 15), a fight the server drives (BattleController/BattleCanvas, 9), auctions (AuctionHandler, 10),
 * friends, rankings and the player list (MenuController, 16). The world is small and fixed: two items, two skills,
 * two talents, one life skill and formula, one task, one mail, one auction, one other player; each role keeps its
 * own bag, depot, skills, mail and friends while the stand-in runs. Values the client shows (damage, hit points,
 * counts) are what it computes from these answers.
 */
final class Play {
	static final int SWORD = 3001;
	static final int HERB = 4001;
	static final int STRIKE = 6001;
	static final int MEND = 6002;
	static final int TALE_POWER = 6101;
	static final int TALE_GUARD = 6102;
	static final int GATHER = 6501;
	static final int TONIC = 6601;
	static final int TASK = 7101;
	static final int MONSTER = 8001;
	static final int NPC = 9001;
	static final int OTHER = 601;
	static final String OTHER_NAME = "Bram";
	static final int BAG_SIZE = 12;
	static final int PAGE_SIZE = 8;

	/** One bag or depot slot. */
	static final class Slot {
		final String cate;
		final int id;
		int num;

		Slot(String cate, int id, int num) {
			this.cate = cate;
			this.id = id;
			this.num = num;
		}
	}

	/** A fight: the monster's hit points and the round. */
	static final class Battle {
		int monsterHp = 30;
		int round;
	}

	/** What one role owns besides its record. */
	static final class Hero {
		final Slot[] bag = new Slot[BAG_SIZE];
		final Slot[] depot = new Slot[BAG_SIZE];
		int capacity = BAG_SIZE;
		final Map<String, Integer> worn = new LinkedHashMap<>();
		final Map<Integer, Integer> talents = new HashMap<>();
		final List<Map<String, Object>> mails = new ArrayList<>();
		final List<Integer> friends = new ArrayList<>(Arrays.asList(OTHER));
		final List<Integer> blacklist = new ArrayList<>();
		final List<Map<String, Object>> tasks = new ArrayList<>();
		boolean auctionSold;
		Battle battle;
		int nextMail = 1;
	}

	private final Map<Integer, Hero> heroes = new HashMap<>();

	Hero hero(Map<String, Object> role) {
		int id = (Integer) role.get("id");
		Hero hero = heroes.get(id);
		if (hero == null) {
			hero = new Hero();
			hero.bag[0] = new Slot("prop", HERB, 3);
			hero.bag[1] = new Slot("equp", SWORD, 1);
			hero.talents.put(TALE_POWER, 0);
			hero.talents.put(TALE_GUARD, 0);
			Map<String, Object> task = new HashMap<>();
			task.put("id", TASK);
			task.put("name", "Slime trouble");
			task.put("state", "get");
			hero.tasks.add(task);
			hero.mails.add(mail(hero, "Elder", "Welcome", "A herb for the road.", true));
			heroes.put(id, hero);
		}
		return hero;
	}

	/** A letter by the client's mail definition (from, frid, text, time, read, ibag, money, pack of itmz slots). */
	private static Map<String, Object> mail(Hero hero, String from, String title, String text, boolean herb) {
		Map<String, Object> mail = new HashMap<>();
		mail.put("id", hero.nextMail++);
		mail.put("name", title);
		mail.put("title", title);
		mail.put("from", from);
		mail.put("send", from);
		mail.put("frid", NPC);
		mail.put("time", "20261214 09:00");
		mail.put("text", text);
		mail.put("read", 0);
		mail.put("attach", herb ? HERB : 0);
		attach(mail);
		return mail;
	}

	/** The attachment as the mail's "pack" (item slots: index, cate, id, num) and its "ibag" mark. */
	private static void attach(Map<String, Object> mail) {
		int item = number(mail, "attach");
		mail.put("ibag", item == 0 ? 0 : 1);
		List<Map<String, Object>> pack = new ArrayList<>();
		if (item != 0) {
			Map<String, Object> slot = new HashMap<>();
			slot.put("index", 0);
			slot.put("cate", "prop");
			slot.put("id", item);
			slot.put("num", 1);
			pack.add(slot);
		}
		mail.put("pack", pack);
	}

	// ---- the fixed catalogue, records by the client's definitions (mdata.pack)

	static Map<String, Object> item(String cate, int id) {
		Map<String, Object> item = new HashMap<>();
		item.put("id", id);
		if ("equp".equals(cate)) {
			item.put("name", "Wooden Sword");
			item.put("icon", "sk_1");
			// a weapon of type "wood" (game.bprp "wood_": the plain role sprite), worn in the right hand
			item.put("type", "wood");
			item.put("apos", "rhand");
			item.put("wearcur", 20);
			item.put("wearmax", 20);
			item.put("amt1", "wood");
		} else {
			item.put("name", "Herb");
			item.put("icon", "sk_2");
			item.put("type", "hp");
			item.put("useob", "own");
			item.put("grade", 1);
			item.put("cnusp", 1);
			item.put("cnpeu", 1);
			item.put("clev", 1);
			item.put("color", "");
			item.put("desc", "Restores 20 HP");
		}
		return item;
	}

	static Map<String, Object> skill(int id, int level) {
		Map<String, Object> skill = new HashMap<>();
		skill.put("id", id);
		skill.put("name", id == STRIKE ? "Strike" : "Mend");
		skill.put("icon", id == STRIKE ? "sk_1" : "sk_2");
		skill.put("type", id == STRIKE ? "gj" : "zl");
		skill.put("useob", id == STRIKE ? "enemy" : "own");
		skill.put("bound", "monor");
		skill.put("grade", 1);
		skill.put("mpuse", 5);
		skill.put("usecd", 0);
		skill.put("amt", "");
		skill.put("lever", level);
		return skill;
	}

	private static Map<String, Object> talent(int id, int points) {
		Map<String, Object> tale = new HashMap<>();
		tale.put("id", id);
		tale.put("name", id == TALE_POWER ? "Power" : "Guard");
		tale.put("icon", id == TALE_POWER ? "sk_1" : "sk_2");
		tale.put("type", "tale");
		tale.put("wheta", "");
		tale.put("werex", id == TALE_POWER ? 0 : 1);
		tale.put("werey", 0);
		tale.put("currn", points);
		tale.put("curra", 5);
		tale.put("fron", -1);
		tale.put("desc", id == TALE_POWER ? "Strength +1 a point" : "Defence +1 a point");
		return tale;
	}

	/** Fills the role record's skills, life skills and tasks and the worn equipment (World.role). */
	void dress(Map<String, Object> role) {
		Hero hero = hero(role);
		role.put("skils", new ArrayList<>(Arrays.asList(skill(STRIKE, 1), skill(MEND, 1))));
		Map<String, Object> live = new HashMap<>();
		live.put("id", GATHER);
		live.put("name", "Herbalism");
		live.put("icon", "sk_2");
		live.put("adept", 0);
		live.put("admax", 100);
		role.put("lives", new ArrayList<>(Arrays.asList(live)));
		role.put("tasks", hero.tasks);
		Map<String, Object> set = new HashMap<>();
		set.put("id", 1);
		Integer weapon = hero.worn.get("rhand");
		set.put("rhs", weapon == null ? 0 : 1);
		if (weapon != null) {
			set.put("rhand", item("equp", weapon));
		}
		role.put("weqps", new ArrayList<>(Arrays.asList(set)));
		role.put("eqiue", 0);
		role.putIfAbsent("exp", 0);
		role.put("mxexp", 100);
	}

	/** The enter reply's tail (RoleManager 516): short packs, each a pack list; short items, each cate + record. */
	void writePacks(DataOutputStream body, Map<String, Object> role) throws IOException {
		Hero hero = hero(role);
		body.writeShort(1);
		writePack(body, hero.bag, hero.capacity);
		writeCatalogue(body);
	}

	/** Every item of the catalogue, for the client's item cache: short n, n x (UTF cate, record). */
	private static void writeCatalogue(DataOutputStream body) throws IOException {
		body.writeShort(2);
		body.writeUTF("prop");
		ClientData.writeRecord(body, "prop", item("prop", HERB));
		body.writeUTF("equp");
		ClientData.writeRecord(body, "equp", item("equp", SWORD));
	}

	/** A pack list (RoleManager.readItemList): short total, short filled, filled x (short index, int id, UTF cate, short num). */
	private static void writePack(DataOutputStream out, Slot[] slots, int total) throws IOException {
		List<Integer> filled = new ArrayList<>();
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				filled.add(i);
			}
		}
		out.writeShort(total);
		out.writeShort(filled.size());
		for (int i : filled) {
			out.writeShort(i);
			out.writeInt(slots[i].id);
			out.writeUTF(slots[i].cate);
			out.writeShort(slots[i].num);
		}
	}

	private static int put(Slot[] slots, String cate, int id, int num) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].id == id && slots[i].cate.equals(cate) && "prop".equals(cate)) {
				slots[i].num += num;
				return i;
			}
		}
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null) {
				slots[i] = new Slot(cate, id, num);
				return i;
			}
		}
		return -1;
	}

	private static int take(Slot[] slots, int index, int num) {
		if (index < 0 || index >= slots.length || slots[index] == null) {
			return 0;
		}
		int taken = Math.min(num, slots[index].num);
		slots[index].num -= taken;
		if (slots[index].num <= 0) {
			slots[index] = null;
		}
		return taken;
	}

	/** 7/3 as a push: the whole bag page again (ShopPanel 1795: byte page, pack list). */
	private static Packet bagPage(Hero hero) throws IOException {
		Packet p = Wire.push(7, 3);
		p.out().writeByte(0);
		writePack(p.out(), hero.bag, hero.capacity);
		return p;
	}

	/** 7/-4: items gone from a bag slot (ShopPanel.applyItemUpdate: page, index, cate, id, amount removed). */
	private static Packet removed(int index, Slot slot, int amount) throws IOException {
		Packet p = Wire.push(7, -4);
		p.out().writeByte(0);
		p.out().writeShort(index);
		p.out().writeUTF(slot.cate);
		p.out().writeInt(slot.id);
		p.out().writeShort(amount);
		return p;
	}

	/** 2/-2: changed role values (RoleManager 510: int n, n x (UTF field, value as the role definition types it)). */
	private static Packet changed(Map<String, Object> role, String... fields) throws IOException {
		Packet p = Wire.push(2, -2);
		p.out().writeInt(fields.length);
		for (String field : fields) {
			p.out().writeUTF(field);
			p.out().writeInt((Integer) role.get(field));
		}
		return p;
	}

	private static int number(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value instanceof Integer ? (Integer) value : 0;
	}

	// ---- the game socket, groups 4-16 (World.game hands over what it does not answer itself)

	List<Packet> game(World.Connection c, Packet p) throws IOException {
		List<Packet> out = new ArrayList<>();
		if (c.role == null) {
			return out;
		}
		Map<String, Object> role = c.role;
		Hero hero = hero(role);
		DataInputStream in = p.in();
		switch (p.major) {
		case 4:
		case 5:
		case 7:
			bag(p, in, role, hero, out);
			break;
		case 6:
			skills(p, in, role, hero, out);
			break;
		case 8:
			tasks(p, in, hero, out);
			break;
		case 9:
			fight(p, in, role, hero, out);
			break;
		case 10:
			auctions(p, in, hero, out);
			break;
		case 11:
			mail(p, in, role, hero, out);
			break;
		case 15:
			chat(p, in, role, out);
			break;
		case 16:
			people(p, in, role, hero, out);
			break;
		default:
			break;
		}
		return out;
	}

	/** Group 2 requests about skills and equipment sets that World leaves to the jobs here. */
	List<Packet> role(World.Connection c, Packet p) throws IOException {
		List<Packet> out = new ArrayList<>();
		if (c.role == null) {
			return out;
		}
		DataInputStream in = p.in();
		switch (p.minor) {
		case 6: // switch the equipment set shown (one set): confirmed (ShopPanel 518)
			in.readInt();
			out.add(Wire.reply(p, 2, 6));
			break;
		case 8: // open a locked bag page: there is none to buy
		case 9: // open a stone slot: no stones
			out.add(World.message(p, -100, "Bag", "Nothing to open"));
			break;
		case 11: // open a locked life-skill slot ('oact'): opened (RoleManager 523)
			out.add(Wire.reply(p, 2, 11));
			break;
		case 12: // forget a life skill ('fget') or learn one ('slve'): its proficiency starts again (6/9 = 1545, as
		case 13: { // after making: byte 1, name, proficiency, its top)
			in.readInt();
			out.add(Wire.reply(p, 2, p.minor));
			Packet live = Wire.push(6, 9);
			live.out().writeByte(1);
			live.out().writeUTF("Herbalism");
			live.out().writeInt(0);
			live.out().writeInt(100);
			out.add(live);
			break;
		}
		default: // 2/19 shortcut keys and the rest: kept, nothing to answer
			break;
		}
		return out;
	}

	private void bag(Packet p, DataInputStream in, Map<String, Object> role, Hero hero, List<Packet> out)
			throws IOException {
		switch (p.group()) {
		case 0x0501: { // 5/1 use an item: page, index, item id, byte on a pet, target id
			in.readByte();
			int index = in.readShort();
			Slot slot = index >= 0 && index < BAG_SIZE ? hero.bag[index] : null;
			out.add(Wire.reply(p, 5, 1));
			if (slot == null || !"prop".equals(slot.cate)) {
				break;
			}
			take(hero.bag, index, 1);
			role.put("hp", Math.min(number(role, "maxhp"), number(role, "hp") + 20));
			out.add(changed(role, "hp"));
			out.add(removed(index, slot, 1));
			break;
		}
		case 0x0502: // 5/2 an item's details (ShopPanel 1282: the prop record)
		case 0x0403: { // 4/3 (ShopPanel 1027: the equp record)
			int id = in.readInt();
			String cate = p.major == 5 ? "prop" : "equp";
			Packet reply = Wire.reply(p, p.major, p.minor);
			ClientData.writeRecord(reply.out(), cate, item(cate, id));
			out.add(reply);
			break;
		}
		case 0x0401: { // 4/1 equip: set, page, index, item id
			int set = in.readInt();
			in.readByte();
			int index = in.readShort();
			Slot slot = index >= 0 && index < BAG_SIZE ? hero.bag[index] : null;
			if (slot == null || !"equp".equals(slot.cate)) {
				out.add(World.message(p, -100, "Equip", "That cannot be worn"));
				break;
			}
			Map<String, Object> item = item("equp", slot.id);
			String part = (String) item.get("apos");
			Integer old = hero.worn.put(part, slot.id);
			take(hero.bag, index, 1);
			if (old != null) {
				put(hero.bag, "equp", old, 1);
			}
			Packet reply = Wire.reply(p, 4, 1);
			reply.out().writeUTF((String) item.get("name"));
			reply.out().writeUTF(part);
			out.add(reply);
			out.add(worn(set, part, item));
			out.add(bagPage(hero));
			break;
		}
		case 0x0402: { // 4/2 take off: set, part
			int set = in.readInt();
			String part = in.readUTF();
			Integer old = hero.worn.remove(part);
			if (old == null || put(hero.bag, "equp", old, 1) < 0) {
				out.add(World.message(p, -100, "Equip", "Nothing to take off"));
				break;
			}
			out.add(Wire.reply(p, 4, 2));
			out.add(worn(set, part, null));
			out.add(bagPage(hero));
			break;
		}
		case 0x0701: { // 7/1 drop: page, index, cate, id, amount
			in.readByte();
			int index = in.readShort();
			in.readUTF();
			in.readInt();
			int amount = in.readShort();
			Slot slot = index >= 0 && index < BAG_SIZE ? hero.bag[index] : null;
			int taken = take(hero.bag, index, amount);
			out.add(Wire.reply(p, 7, 1));
			if (taken > 0) {
				out.add(removed(index, slot, taken));
			}
			break;
		}
		case 0x0702: { // 7/2 move: page, index, cate, id, amount, to page (one page: to the first free slot)
			in.readByte();
			int index = in.readShort();
			in.readUTF();
			in.readInt();
			int amount = in.readShort();
			Slot slot = index >= 0 && index < BAG_SIZE ? hero.bag[index] : null;
			if (slot != null && amount > 0 && amount < slot.num) {
				int free = Arrays.asList(hero.bag).indexOf(null);
				if (free >= 0) {
					slot.num -= amount;
					hero.bag[free] = new Slot(slot.cate, slot.id, amount);
				}
			}
			out.add(Wire.reply(p, 7, 2));
			out.add(bagPage(hero));
			break;
		}
		case 0x0703: { // 7/3 sort ('taxis'): page, order; equipment first, then by id
			List<Slot> slots = new ArrayList<>();
			for (Slot slot : hero.bag) {
				if (slot != null) {
					slots.add(slot);
				}
			}
			slots.sort((a, b) -> a.cate.equals(b.cate) ? a.id - b.id : a.cate.compareTo(b.cate));
			Arrays.fill(hero.bag, null);
			for (int i = 0; i < slots.size(); i++) {
				hero.bag[i] = slots.get(i);
			}
			Packet reply = Wire.reply(p, 7, 3);
			reply.out().writeByte(0);
			writePack(reply.out(), hero.bag, hero.capacity);
			out.add(reply);
			break;
		}
		case 0x0705: // 7/5 a bigger page ('uppg'): not for sale here
			out.add(World.message(p, -100, "Bag", World.UNPAID));
			break;
		case 0x0706: // 7/6 open the depot
			out.add(depot(Wire.reply(p, 7, 6), hero));
			break;
		case 0x0707: { // 7/7 take out of the depot: depot index, id, cate, amount
			int index = in.readShort();
			in.readInt();
			in.readUTF();
			int amount = in.readShort();
			Slot slot = index >= 0 && index < BAG_SIZE ? hero.depot[index] : null;
			if (slot != null) {
				int taken = take(hero.depot, index, amount);
				put(hero.bag, slot.cate, slot.id, taken);
			}
			out.add(depot(Wire.reply(p, 7, 6), hero));
			out.add(bagPage(hero));
			break;
		}
		case 0x0708: { // 7/8 put into the depot: page, index, cate, id, amount
			in.readByte();
			int index = in.readShort();
			in.readUTF();
			in.readInt();
			int amount = in.readShort();
			Slot slot = index >= 0 && index < BAG_SIZE ? hero.bag[index] : null;
			if (slot != null) {
				int taken = take(hero.bag, index, amount);
				put(hero.depot, slot.cate, slot.id, taken);
				out.add(removed(index, slot, taken));
			}
			out.add(depot(Wire.push(7, 6), hero));
			break;
		}
		default:
			break;
		}
	}

	/** 2/-3: a part of an equipment set put on (flag 0 + equp record) or emptied (flag 1) (RoleManager 509). */
	private static Packet worn(int set, String part, Map<String, Object> item) throws IOException {
		Packet p = Wire.push(2, -3);
		p.out().writeByte(set);
		p.out().writeUTF(part);
		p.out().writeByte(item == null ? 1 : 0);
		if (item != null) {
			ClientData.writeRecord(p.out(), "equp", item);
		}
		return p;
	}

	/** 7/6: the depot (ShopPanel 1798: short pack id, pack list, short items, cate + record each). */
	private static Packet depot(Packet p, Hero hero) throws IOException {
		p.out().writeShort(1);
		writePack(p.out(), hero.depot, BAG_SIZE);
		writeCatalogue(p.out());
		return p;
	}

	private void skills(Packet p, DataInputStream in, Map<String, Object> role, Hero hero, List<Packet> out)
			throws IOException {
		switch (p.minor) {
		case 5: { // open the talents (SkillMenuHandler 1541): byte pages, UTF name, short n, tale records; byte stones
			Packet reply = Wire.reply(p, 6, 5);
			reply.out().writeByte(1);
			reply.out().writeUTF("Talents");
			reply.out().writeShort(2);
			ClientData.writeRecord(reply.out(), "tale", talent(TALE_POWER, hero.talents.get(TALE_POWER)));
			ClientData.writeRecord(reply.out(), "tale", talent(TALE_GUARD, hero.talents.get(TALE_GUARD)));
			reply.out().writeByte(0);
			out.add(reply);
			break;
		}
		case 3: { // learn: a talent point (1535 the talent, 1539 refresh) or a skill level (2/-8 the skill)
			int id = in.readInt();
			Integer points = hero.talents.get(id);
			if (points != null) {
				if (points >= 5) {
					out.add(World.message(p, -100, "Talents", "Already at its best"));
					break;
				}
				hero.talents.put(id, points + 1);
				Packet tale = Wire.push(6, -1);
				ClientData.writeRecord(tale.out(), "tale", talent(id, points + 1));
				out.add(tale);
				out.add(Wire.reply(p, 6, 3));
			} else if (id == STRIKE || id == MEND) {
				Packet skill = Wire.push(2, -8);
				ClientData.writeRecord(skill.out(), "skil", skill(id, 2));
				out.add(skill);
				out.add(Wire.reply(p, 6, 3));
			}
			break;
		}
		case 2: { // a skill's details (1538: the skil record)
			int id = in.readInt();
			Packet reply = Wire.reply(p, 6, 2);
			ClientData.writeRecord(reply.out(), "skil", skill(id, 1));
			out.add(reply);
			break;
		}
		case 1: { // use a skill outside a fight: Mend heals for 5 mp
			int id = in.readInt();
			if (id != MEND || number(role, "mp") < 5) {
				out.add(World.message(p, -100, "Skill", id != MEND ? "Only in a fight" : "Not enough mp"));
				break;
			}
			role.put("mp", number(role, "mp") - 5);
			role.put("hp", Math.min(number(role, "maxhp"), number(role, "hp") + 15));
			out.add(Wire.reply(p, 6, 1));
			out.add(changed(role, "hp", "mp"));
			break;
		}
		case 4: // set a skill stone: the bag holds none
			out.add(World.message(p, -100, "Stone", "No stone"));
			break;
		case 7: { // a life skill's formulas (1543): short total, short per page, short n, n x (fmla record, short num)
			Packet reply = Wire.reply(p, 6, 7);
			reply.out().writeShort(1);
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(1);
			Map<String, Object> formula = new HashMap<>();
			formula.put("id", TONIC);
			formula.put("name", "Herb tonic");
			formula.put("icon", "sk_2");
			formula.put("llev", 0);
			ClientData.writeRecord(reply.out(), "fmla", formula);
			reply.out().writeShort(count(hero.bag, HERB) / 2);
			out.add(reply);
			break;
		}
		case 8: { // a formula's text (1544)
			in.readInt();
			Packet reply = Wire.reply(p, 6, 8);
			reply.out().writeUTF("Herb tonic: two herbs make one tonic herb.");
			out.add(reply);
			break;
		}
		case 9: { // make: two herbs become one (1545: byte 1, life skill name, proficiency, its top)
			in.readInt();
			int index = Arrays.asList(hero.bag).indexOf(find(hero.bag, HERB));
			if (index < 0 || hero.bag[index].num < 2) {
				out.add(World.message(p, -100, "Make", "Two herbs are needed"));
				break;
			}
			Slot slot = hero.bag[index];
			take(hero.bag, index, 1);
			Packet reply = Wire.reply(p, 6, 9);
			reply.out().writeByte(1);
			reply.out().writeUTF("Herbalism");
			reply.out().writeInt(1);
			reply.out().writeInt(100);
			out.add(reply);
			out.add(removed(index, slot, 1));
			break;
		}
		default: // 6/12, 6/13: kept
			break;
		}
	}

	private static Slot find(Slot[] slots, int id) {
		for (Slot slot : slots) {
			if (slot != null && slot.id == id) {
				return slot;
			}
		}
		return null;
	}

	private static int count(Slot[] slots, int id) {
		Slot slot = find(slots, id);
		return slot == null ? 0 : slot.num;
	}

	private void tasks(Packet p, DataInputStream in, Hero hero, List<Packet> out) throws IOException {
		switch (p.minor) {
		case 5: { // the tasks an NPC offers (2053): byte n, n x (UTF name, int npc, short x, short y)
			Packet reply = Wire.reply(p, 8, 5);
			boolean taken = !hero.tasks.isEmpty();
			reply.out().writeByte(taken ? 0 : 1);
			if (!taken) {
				reply.out().writeUTF("Slime trouble");
				reply.out().writeInt(NPC);
				reply.out().writeShort(2);
				reply.out().writeShort(5);
			}
			out.add(reply);
			break;
		}
		case 3: { // delete (2051): int id, UTF
			int id = in.readInt();
			hero.tasks.removeIf(task -> (Integer) task.get("id") == id);
			Packet reply = Wire.reply(p, 8, 3);
			reply.out().writeInt(id);
			reply.out().writeUTF("");
			out.add(reply);
			break;
		}
		case 7: { // find the way (2055 back to the map, then 3/-18: task, no other maps, the NPC's tile)
			int id = in.readInt();
			out.add(Wire.reply(p, 8, 7));
			Packet way = Wire.push(3, -18);
			way.out().writeInt(id);
			way.out().writeByte(0);
			way.out().writeByte(2);
			way.out().writeByte(5);
			out.add(way);
			break;
		}
		case 6: // fly to the task's NPC: the map is entered again beside it (World.enterMap)
			in.readInt();
			out.add(Wire.reply(p, 8, 6));
			break;
		default:
			break;
		}
	}

	// ---- a fight: 9/1 (touching the map's monster) starts it; each action the client sends is a round

	private void fight(Packet p, DataInputStream in, Map<String, Object> role, Hero hero, List<Packet> out)
			throws IOException {
		int roleId = (Integer) role.get("id");
		switch (p.minor) {
		case 1: { // 9/1 monster id -> 9/-1 the sides: 16 records (flag, int team, byte slot, record)
			int monster = in.readInt();
			if (monster != MONSTER) {
				out.add(World.message(p, -100, "Fight", "No such monster"));
				break;
			}
			hero.battle = new Battle();
			Packet start = Wire.reply(p, 9, -1);
			DataOutputStream body = start.out();
			body.writeByte(0);
			body.writeInt(0);
			body.writeByte(0);
			ClientData.writeRecord(body, "mnst", monster(hero.battle));
			body.writeByte(1);
			body.writeInt(roleId);
			body.writeByte(0);
			ClientData.writeRecord(body, "srle", role);
			for (int i = 2; i < 16; i++) {
				body.writeByte(-1);
			}
			out.add(start);
			break;
		}
		case 5: // attack: byte side, byte target slot
		case 6: // skill: byte side, int skill, int, byte target
		case 7: // item: byte side, int, short slot, int, byte target
		case 8: // run: byte side
		case 9: // defend: byte side
		case 12: { // catch: byte slot
			Battle battle = hero.battle;
			if (battle == null) {
				break;
			}
			battle.round++;
			boolean run = p.minor == 8;
			boolean skill = p.minor == 6;
			int skillId = 0;
			if (skill) {
				in.readByte();
				skillId = in.readInt();
			}
			boolean acts = p.minor == 5 || skill;
			if (skill && number(role, "mp") < 5) {
				acts = false;
			}
			int damage = Math.max(1, number(role, "miatt") - 2) * (skill ? 2 : 1);
			if (skill) {
				role.put("mp", number(role, "mp") - 5);
			}
			List<byte[]> actions = new ArrayList<>();
			if (run) {
				actions.add(escape(roleId, role));
			} else if (acts) {
				battle.monsterHp = Math.max(0, battle.monsterHp - damage);
				actions.add(hit(roleId, 0, role, 0, 0, damage, battle.monsterHp, 0,
						skill ? skill(skillId, 1) : null));
			}
			boolean over = run || battle.monsterHp <= 0;
			if (!over) {
				int bite = Math.max(1, 4 - (number(role, "def") / 2));
				role.put("hp", Math.max(1, number(role, "hp") - bite));
				actions.add(hit(0, 0, monster(battle), roleId, 0, bite, number(role, "hp"), number(role, "mp"), null));
			}
			Packet update = Wire.reply(p, 9, -2);
			DataOutputStream body = update.out();
			body.writeByte(actions.size());
			for (byte[] action : actions) {
				body.write(action);
			}
			body.writeByte(2);
			stats(body, 0, battle.monsterHp, 30, 0, 0);
			stats(body, roleId, number(role, "hp"), number(role, "maxhp"), number(role, "mp"), number(role, "maxmp"));
			out.add(update);
			if (over) {
				hero.battle = null;
				if (!run) {
					role.put("exp", number(role, "exp") + 10);
					out.add(changed(role, "exp", "hp", "mp"));
				}
				out.add(Wire.push(9, -7));
			} else {
				// 9/-4 the round's end: no buffs, each side's values and "ready" (state 0)
				Packet end = Wire.push(9, -4);
				end.out().writeByte(0);
				end.out().writeByte(2);
				stats(end.out(), roleId, number(role, "hp"), number(role, "maxhp"), number(role, "mp"),
						number(role, "maxmp"));
				end.out().writeByte(0);
				end.out().writeByte(0);
				end.out().writeByte(0);
				stats(end.out(), 0, battle.monsterHp, 30, 0, 0);
				end.out().writeByte(0);
				end.out().writeByte(0);
				end.out().writeByte(0);
				out.add(end);
			}
			break;
		}
		case 10: // the client's own end report (standalone fights): nothing to answer
		default:
			break;
		}
	}

	private static Map<String, Object> monster(Battle battle) {
		Map<String, Object> monster = new HashMap<>();
		monster.put("id", MONSTER);
		monster.put("name", "Slime");
		monster.put("amt", "mnst1.anmt");
		monster.put("type", "mnst");
		monster.put("grade", 1);
		monster.put("hp", battle.monsterHp);
		monster.put("maxhp", 30);
		monster.put("miatt", 4);
		monster.put("def", 2);
		monster.put("agil", 3);
		monster.put("luck", 1);
		return monster;
	}

	private static void stats(DataOutputStream out, int owner, int hp, int maxHp, int mp, int maxMp) throws IOException {
		out.writeInt(owner);
		out.writeByte(0);
		out.writeInt(hp);
		out.writeInt(maxHp);
		out.writeInt(mp);
		out.writeInt(maxMp);
	}

	/**
	 * One action of 9/-2 (BattleCanvas.readAction): int owner, byte slot, UTF kind (+ 4 UTFs for a skill), byte 0
	 * buffs, int actor hp, int actor mp, byte 1 target: int owner, byte slot, byte hit 1, int protector -1, int hp
	 * change, byte knocked out, int 0, int counter -1, int 0, int reflect 0, int 0, byte 0 effects, int hp, int mp.
	 */
	private static byte[] hit(int owner, int slot, Map<String, Object> actor, int targetOwner, int targetSlot,
			int damage, int targetHp, int targetMp, Map<String, Object> skill) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(owner);
		out.writeByte(slot);
		if (skill != null) {
			out.writeUTF("skil");
			out.writeUTF((String) skill.get("name"));
			out.writeUTF((String) skill.get("type"));
			out.writeUTF((String) skill.get("useob"));
			out.writeUTF((String) skill.get("amt"));
		} else {
			out.writeUTF("attak");
		}
		out.writeByte(0);
		out.writeInt(number(actor, "hp"));
		out.writeInt(number(actor, "mp"));
		out.writeByte(1);
		out.writeInt(targetOwner);
		out.writeByte(targetSlot);
		out.writeByte(1);
		out.writeInt(-1);
		out.writeInt(-damage);
		out.writeByte(targetHp <= 0 ? 1 : 0);
		out.writeInt(0);
		out.writeInt(-1);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeByte(0);
		out.writeInt(targetHp);
		out.writeInt(targetMp);
		return bytes.toByteArray();
	}

	/** A run (readAction "escap"): byte escaped 1, no buffs, the actor's hp and mp, no targets. */
	private static byte[] escape(int owner, Map<String, Object> role) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(owner);
		out.writeByte(0);
		out.writeUTF("escap");
		out.writeByte(1);
		out.writeByte(0);
		out.writeInt(number(role, "hp"));
		out.writeInt(number(role, "mp"));
		out.writeByte(0);
		return bytes.toByteArray();
	}

	// ---- auctions (AuctionHandler): one herb for sale until bought; no buy orders

	private void auctions(Packet p, DataInputStream in, Hero hero, List<Packet> out) throws IOException {
		switch (p.minor) {
		case 1: // search: 3 UTFs, short offset (2561: short total, short per page, then the list)
		case 13: // the whole market by page (2573 = the same list)
		case 4: { // the seller's own (2564)
			Packet reply = Wire.reply(p, 10, p.minor);
			boolean own = p.minor == 4;
			int n = own || hero.auctionSold ? 0 : 1;
			reply.out().writeShort(n);
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(n);
			if (n == 1) {
				reply.out().writeInt(1);
				reply.out().writeUTF("prop");
				reply.out().writeInt(HERB);
				reply.out().writeUTF("Herb");
				reply.out().writeByte(2);
				reply.out().writeUTF("coper");
				reply.out().writeInt(5);
				reply.out().writeInt(10);
			}
			out.add(reply);
			break;
		}
		case 8: // buy orders (2568), by page (14 -> 2574), one's own (10 -> 2570): none
		case 14:
		case 10: {
			Packet reply = Wire.reply(p, 10, p.minor);
			reply.out().writeShort(0);
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(0);
			out.add(reply);
			break;
		}
		case 2: { // buy: goods id, price (2562: the client asks for its page again); the herbs go to the bag
			int id = in.readInt();
			if (id != 1 || hero.auctionSold) {
				Packet refused = Wire.reply(p, 10, 9);
				refused.out().writeUTF("Sold out");
				out.add(refused);
				break;
			}
			hero.auctionSold = true;
			put(hero.bag, "prop", HERB, 2);
			out.add(Wire.reply(p, 10, 2));
			out.add(bagPage(hero));
			break;
		}
		case 7: // place a buy order (2567)
			out.add(Wire.reply(p, 10, 7));
			break;
		case 12: // sell to a buy order: there is none (2565 message)
		default: {
			Packet refused = Wire.reply(p, 10, 5);
			refused.out().writeUTF("No buyer");
			out.add(refused);
			break;
		}
		}
	}

	// ---- mail (MailPage): records by the client's mail definition; without one the box reads empty

	private void mail(Packet p, DataInputStream in, Map<String, Object> role, Hero hero, List<Packet> out)
			throws IOException {
		switch (p.minor) {
		case 1: { // a page: short offset (2817: short total, short per page, short n, mail records)
			int offset = Math.max(0, in.readShort());
			Packet reply = Wire.reply(p, 11, 1);
			boolean known = hasDefinition("mail");
			List<Map<String, Object>> page = new ArrayList<>();
			for (int i = offset; known && i < hero.mails.size() && page.size() < PAGE_SIZE; i++) {
				page.add(hero.mails.get(i));
			}
			java.io.ByteArrayOutputStream records = new java.io.ByteArrayOutputStream();
			try {
				for (Map<String, Object> mail : page) {
					records.write(ClientData.record("mail", mail));
				}
			} catch (IOException e) {
				// a definition the mail record needs is missing from the client's data: an empty box
				System.err.println("stand-in server: " + e.getMessage());
				page.clear();
				records.reset();
				known = false;
			}
			reply.out().writeShort(known ? hero.mails.size() : 0);
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(page.size());
			reply.out().write(records.toByteArray());
			out.add(reply);
			break;
		}
		case 6: { // read (2822: int id)
			int id = in.readInt();
			Map<String, Object> mail = mailById(hero, id);
			if (mail != null) {
				mail.put("read", 1);
			}
			Packet reply = Wire.reply(p, 11, 6);
			reply.out().writeInt(id);
			out.add(reply);
			out.add(alert(hero));
			break;
		}
		case 4: { // take the attachment (2820: int id), into the bag
			int id = in.readInt();
			Map<String, Object> mail = mailById(hero, id);
			if (mail == null || number(mail, "attach") == 0) {
				out.add(World.message(p, -100, "Mail", "Nothing attached"));
				break;
			}
			put(hero.bag, "prop", number(mail, "attach"), 1);
			mail.put("attach", 0);
			attach(mail);
			Packet reply = Wire.reply(p, 11, 4);
			reply.out().writeInt(id);
			out.add(reply);
			out.add(bagPage(hero));
			break;
		}
		case 2: { // send: to, text, 6 amounts, short n, n x (short index, UTF cate, int id, short num) (2818)
			String to = in.readUTF();
			String text = in.readUTF();
			for (int i = 0; i < 6; i++) {
				in.readInt();
			}
			int n = in.readShort();
			int attach = 0;
			for (int i = 0; i < n; i++) {
				int index = in.readShort();
				String cate = in.readUTF();
				int id = in.readInt();
				int num = in.readShort();
				Slot slot = index >= 0 && index < BAG_SIZE ? hero.bag[index] : null;
				int taken = take(hero.bag, index, num);
				if (taken > 0) {
					out.add(removed(index, slot, taken));
					attach = "prop".equals(cate) ? id : attach;
				}
			}
			out.add(0, Wire.reply(p, 11, 2));
			if (to.equals(role.get("name"))) {
				hero.mails.add(mail(hero, (String) role.get("name"), "Note", text, attach != 0));
				hero.mails.get(hero.mails.size() - 1).put("attach", attach);
				attach(hero.mails.get(hero.mails.size() - 1));
				out.add(alert(hero));
			}
			break;
		}
		case 3: // delete one (2819), return it (5 -> 2821), delete all read (7 -> 2823), delete from the letter (8 -> 2824)
		case 5:
		case 8: {
			int id = in.readInt();
			hero.mails.removeIf(mail -> (Integer) mail.get("id") == id);
			out.add(Wire.reply(p, 11, p.minor));
			break;
		}
		case 7:
			hero.mails.removeIf(mail -> number(mail, "read") == 1 && number(mail, "attach") == 0);
			out.add(Wire.reply(p, 11, 7));
			break;
		default:
			break;
		}
	}

	/** 11/-2: the unread-mail light (MailPage 2814: byte 1 on). */
	Packet alert(Hero hero) throws IOException {
		Packet p = Wire.push(11, -2);
		boolean unread = false;
		for (Map<String, Object> mail : hero.mails) {
			unread |= number(mail, "read") == 0;
		}
		p.out().writeByte(unread ? 1 : 0);
		return p;
	}

	private static Map<String, Object> mailById(Hero hero, int id) {
		for (Map<String, Object> mail : hero.mails) {
			if ((Integer) mail.get("id") == id) {
				return mail;
			}
		}
		return null;
	}

	static boolean hasDefinition(String type) {
		try {
			ClientData.def(type);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// ---- chat (ChatController): the line comes back on its channel

	private void chat(Packet p, DataInputStream in, Map<String, Object> role, List<Packet> out) throws IOException {
		if (p.minor != 1) {
			return;
		}
		String channel = in.readUTF();
		String to = in.readUTF();
		String text = in.readUTF();
		int roleId = (Integer) role.get("id");
		// 3841 (15,1): the sender's own copy; a private line carries the addressee's id
		Packet reply = Wire.reply(p, 15, 1);
		if ("prvte".equals(channel)) {
			reply.out().writeInt(OTHER_NAME.equals(to) ? OTHER : roleId);
		}
		out.add(reply);
		if (!"prvte".equals(channel)) {
			// 3839 (15,-1): int lines, each UTF channel, int speaker id, UTF speaker, UTF text, UTF words over the head
			Packet line = Wire.push(15, -1);
			line.out().writeInt(1);
			line.out().writeUTF(channel);
			line.out().writeInt(roleId);
			line.out().writeUTF((String) role.get("name"));
			line.out().writeUTF(text);
			line.out().writeUTF("map".equals(channel) ? text : "");
			out.add(line);
		}
	}

	// ---- friends, blacklist, rankings, the player list, team (MenuController 41xx)

	private void people(Packet p, DataInputStream in, Map<String, Object> role, Hero hero, List<Packet> out)
			throws IOException {
		switch (p.minor) {
		case 8: // friends (4104) and blacklist (10 -> 4106): short total, short per page, short n, (id, name, short grade, state)
		case 10: {
			in.readShort();
			List<Integer> ids = p.minor == 8 ? hero.friends : hero.blacklist;
			Packet reply = Wire.reply(p, 16, p.minor);
			reply.out().writeShort(ids.size());
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(ids.size());
			for (int id : ids) {
				reply.out().writeInt(id);
				reply.out().writeUTF(OTHER_NAME);
				reply.out().writeShort(3);
				reply.out().writeUTF("online");
			}
			out.add(reply);
			break;
		}
		case 1: // add a friend: int id
		case 2: { // blacklist: int id
			int id = in.readInt();
			List<Integer> ids = p.minor == 1 ? hero.friends : hero.blacklist;
			if (id != OTHER) {
				out.add(World.message(p, -100, "Friends", "No such player"));
				break;
			}
			if (!ids.contains(id)) {
				ids.add(id);
			}
			(p.minor == 1 ? hero.blacklist : hero.friends).remove((Integer) id);
			out.add(World.message(p, -100, "Friends", OTHER_NAME + (p.minor == 1 ? " is a friend" : " is blacklisted")));
			break;
		}
		case 9: // remove a friend (4105) or (11 -> 4107) a blacklisted player: int id; the client asks again
		case 11: {
			int id = in.readInt();
			(p.minor == 9 ? hero.friends : hero.blacklist).remove((Integer) id);
			Packet reply = Wire.reply(p, 16, p.minor);
			reply.out().writeInt(id);
			out.add(reply);
			break;
		}
		case 12: { // a ranking: UTF list, short offset (4108: total, per page, n, (id, name, UTF kind, int value))
			String list = in.readUTF();
			Packet reply = Wire.reply(p, 16, 12);
			reply.out().writeShort(2);
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(2);
			ranked(reply.out(), role, list);
			out.add(reply);
			break;
		}
		case 19: { // the player's own ranks (4115: byte n, (id, name, UTF kind, int value))
			Packet reply = Wire.reply(p, 16, 19);
			reply.out().writeByte(1);
			reply.out().writeInt((Integer) role.get("id"));
			reply.out().writeUTF((String) role.get("name"));
			reply.out().writeUTF("grade");
			reply.out().writeInt(number(role, "grade"));
			out.add(reply);
			break;
		}
		case 22: { // players on the map: int offset (4118: total, per page, n, (id, name, short grade, UTF job))
			Packet reply = Wire.reply(p, 16, 22);
			reply.out().writeShort(1);
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(1);
			reply.out().writeInt(OTHER);
			reply.out().writeUTF(OTHER_NAME);
			reply.out().writeShort(3);
			reply.out().writeUTF("1");
			out.add(reply);
			break;
		}
		case 15: // team: invite / join (int id): the other player is never free
		case 16:
		case 3:
		case 4:
		case 5:
			out.add(World.message(p, -100, "Team", OTHER_NAME + " is not free to team up"));
			break;
		default:
			break;
		}
	}

	private static void ranked(DataOutputStream out, Map<String, Object> role, String list) throws IOException {
		out.writeInt(OTHER);
		out.writeUTF(OTHER_NAME);
		out.writeUTF(list);
		out.writeInt(3);
		out.writeInt((Integer) role.get("id"));
		out.writeUTF((String) role.get("name"));
		out.writeUTF(list);
		out.writeInt(number(role, "grade"));
	}
}
