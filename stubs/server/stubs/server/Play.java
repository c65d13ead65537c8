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
 * friends, team, master, activities, rankings and the player list (MenuController, 16), the faction (12), rewards
 * and the mall (14), achievements and titles (17), recharge (20, unpaid). The world is small and fixed: two items,
 * two skills, three talents, one life skill with four formulas, one task, one mail, a market shared by all (goods and wanted
 * items), one other player (Bram) and eight more in the rankings; each role keeps its own bag (two open pages; a new role's second opens when asked: 2/8),
 * depot, skills, mail, friends and rewards while the stand-in runs. Values the client shows (damage, hit points,
 * counts) are what it computes from these answers.
 */
final class Play {
	static final int SWORD = 3001;
	static final int HERB = 4001;
	static final int STRIKE = 6001;
	static final int MEND = 6002;
	static final int TALE_POWER = 6101;
	static final int TALE_GUARD = 6102;
	static final int TALE_FOCUS = 6103;
	static final int GATHER = 6501;
	static final int TONIC = 6601;
	/** A skill stone (a "skil" item in the bag), set into an open stone slot of the skill tree (6/4). */
	static final int STONE = 6201;
	/** A pet's skill book (a "skil" item of system "pslat"), which a pet learns (6/10). */
	static final int BOOK = 11081;
	static final int TASK = 7101;
	static final int MONSTER = 8001;
	static final int NPC = 9001;
	static final int OTHER = 601;
	static final int KEEPER = 9002;
	static final int NET = 4002;
	static final int PUFF = 5001;
	static final int HERB_PATCH = 9501;
	static final String[] TUTORIALS = { "Wear a weapon", "A pet to fight", "A pet's skill", "The storage", "Skill keys" };
	static final int ELDER_TASK = 7102;
	static final String OTHER_NAME = "Bram";
	static final int BAG_SIZE = 12;
	static final int PAGE_SIZE = 8;
	/** The bag's second page (open, 8 slots); its third and fourth are locked. */
	static final int PAGE2_SIZE = 8;
	static final int FORMULA_PAGE = 2;
	static final int REWARD = 7301;
	static final int ACHIEVEMENT = 7401;
	static final int TITLE = 7501;
	static final int ACTIVITY = 7601;
	/** The world's other players, in rank order after Bram: the rankings page through them. */
	static final String[] RANKED = { "Cole", "Dara", "Eno", "Fay", "Gil", "Hana", "Ivo", "Jem" };
	/** The mall's goods (main menu -> Shop): item id and price in copper; each role starts with 30 copper. */
	static final int[][] MALL = { { HERB, 5 }, { NET, 12 }, { SWORD, 50 } };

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

	/** A fight: the monster's hit points and the round; the role's action held for the pet's, the pet's in its round. */
	static final class Battle {
		int monsterHp = 30;
		int round;
		Packet held;
		Packet pet;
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
		Battle battle;
		int nextMail = 1;
		final List<Map<String, Object>> pets = new ArrayList<>();
		/** The fly page's saved places (18/1): map id and tile, or null. */
		final int[][] places = new int[3][];
		int adept;
		final Slot[] page2 = new Slot[PAGE2_SIZE];
		/** The second page's slots: 0 while it is locked (a new role's, until it is opened: 2/8). */
		int page2Size = PAGE2_SIZE;
		/** The skill tree's stone slots: the skill set in it, 0 open, -1 locked. */
		final int[] stones = { STRIKE, 0, -1, -1 };
		final List<Integer> rewards = new ArrayList<>(Arrays.asList(REWARD));
		boolean achievementTaken;
		int titleInUse;
		boolean teamed;
	}

	/** Goods for sale (AuctionHandler): id, item, count, money kind, start and buyout price, seller. */
	static final class Goods {
		final int id;
		final String cate;
		final int item;
		int num;
		final String money;
		final int start;
		final int buyout;
		final int seller;

		Goods(int id, String cate, int item, int num, String money, int start, int buyout, int seller) {
			this.id = id;
			this.cate = cate;
			this.item = item;
			this.num = num;
			this.money = money;
			this.start = start;
			this.buyout = buyout;
			this.seller = seller;
		}
	}

	/** A wanted item (buy order): id, item name, count still wanted, money kind, price each, buyer. */
	static final class Wanted {
		final int id;
		final String name;
		int num;
		final String money;
		final int price;
		final int buyer;

		Wanted(int id, String name, int num, String money, int price, int buyer) {
			this.id = id;
			this.name = name;
			this.num = num;
			this.money = money;
			this.price = price;
			this.buyer = buyer;
		}
	}

	/** The market, shared by every role: Bram sells two herbs and wants three. */
	private final List<Goods> market = new ArrayList<>(Arrays.asList(new Goods(1, "prop", HERB, 2, "coper", 5, 10, OTHER)));
	private final List<Wanted> wanted = new ArrayList<>(Arrays.asList(new Wanted(1, "Herb", 3, "coper", 4, OTHER)));
	private int nextGoods = 2;
	private int nextWanted = 2;

	private final Map<Integer, Hero> heroes = new HashMap<>();

	Hero hero(Map<String, Object> role) {
		int id = (Integer) role.get("id");
		Hero hero = heroes.get(id);
		if (hero == null) {
			hero = new Hero();
			hero.bag[0] = new Slot("prop", HERB, 3);
			hero.bag[1] = new Slot("equp", SWORD, 1);
			hero.bag[2] = new Slot("prop", NET, 2);
			hero.bag[3] = new Slot("skil", STONE, 1);
			hero.bag[4] = new Slot("skil", BOOK, 1);
			hero.pets.add(pet(PUFF, "Puff"));
			hero.talents.put(TALE_POWER, 0);
			hero.talents.put(TALE_GUARD, 0);
			if (number(role, "tutor") > 0) {
				// a new player's first task: a tutorial (1 equipment, 2 pet battle, 3 pet skill, 4 storage, 5 skill keys:
				// MenuActionHandler.triggerIds); the first opens the menu of the bag's first slot: the sword
				int tutor = number(role, "tutor");
				hero.tasks.add(task(tutor, TUTORIALS[tutor - 1], "The tutorial's steps.", "tutor", tutor, TUTORIALS[tutor - 1], 1));
				hero.bag[0] = hero.bag[1];
				hero.bag[1] = new Slot("prop", HERB, 3);
				hero.page2Size = 0;
			}
			hero.talents.put(TALE_FOCUS, 0);
			hero.tasks.add(task(TASK, "Slime trouble", "The Slime bothers the meadow.", "mnst", MONSTER, "Slime", 1));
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
		if (id == NET) {
			// a catching item (BattleController.hasCatchablePet): its colour catches green kinds (cmst) up to clev
			// (Catch uses it: not usable on oneself, cnuse, nor from a fight's item list, cnubt)
			item.put("name", "Net");
			item.put("icon", "sk_2");
			item.put("type", "cpet");
			item.put("useob", "enemy");
			item.put("grade", 1);
			item.put("clev", 1);
			item.put("color", "green");
		} else if ("equp".equals(cate)) {
			item.put("name", "Wooden Sword");
			item.put("icon", "sk_1");
			// a weapon of type "wood" (game.bprp "wood_": the plain role sprite), worn in the right hand
			item.put("type", "wood");
			item.put("apos", "rhand");
			item.put("wearcur", 20);
			item.put("wearmax", 20);
			item.put("amt1", "wood");
			item.put("grade", 1);
			item.put("color", "white"); // its name's colour in the details (GameItem.getTag: ceq1 "value")
		} else {
			item.put("name", "Herb");
			item.put("icon", "sk_2");
			item.put("type", "hp");
			item.put("useob", "own");
			item.put("grade", 1);
			item.put("cnuse", 1); // usable on oneself (Options -> Items, the bag's Use)
			item.put("cnusp", 0);
			item.put("cnpeu", 1);
			item.put("clev", 1);
			item.put("color", "");
			item.put("cnubt", 1); // usable in a fight (the battle's item list, PackModule mode 7)
			item.put("numax", 20); // a stack's size
			item.put("desc", "Restores 20 HP");
		}
		return item;
	}

	static Map<String, Object> skill(int id, int level) {
		Map<String, Object> skill = new HashMap<>();
		skill.put("id", id);
		skill.put("name", id == STRIKE ? "Strike" : id == STONE ? "Flame stone" : id == BOOK ? "Soothe" : "Mend");
		if (id == BOOK) {
			skill.put("sys", "pslat");
		}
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
		tale.put("name", id == TALE_POWER ? "Power" : id == TALE_GUARD ? "Guard" : "Focus");
		tale.put("icon", id == TALE_GUARD ? "sk_2" : "sk_1");
		tale.put("type", "other");
		tale.put("wheta", "");
		tale.put("werex", id == TALE_GUARD ? 1 : 0);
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
		live.put("adept", hero.adept);
		live.put("admax", 100);
		live.put("lname", "Novice");
		role.put("lives", new ArrayList<>(Arrays.asList(live)));
		role.put("lsnm", 1); // one open life-skill slot, holding it (SkillScreen.loadSkillSlots)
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
		role.putIfAbsent("mxexp", 10);
		role.putIfAbsent("coper", 30);
		role.put("pets", hero.pets);
		role.put("plnm", 2);
	}

	/** The enter reply's tail (RoleManager 516): short packs, each a pack list; short items, each cate + record. */
	void writePacks(DataOutputStream body, Map<String, Object> role) throws IOException {
		Hero hero = hero(role);
		body.writeShort(4);
		writePack(body, hero.bag, hero.capacity);
		if (hero.page2Size > 0) {
			writePack(body, hero.page2, hero.page2Size);
		} else {
			body.writeShort(-1);
		}
		body.writeShort(-1);
		body.writeShort(-1);
		writeCatalogue(body);
	}

	/** Every item of the catalogue, for the client's item cache: short n, n x (UTF cate, record). */
	private static void writeCatalogue(DataOutputStream body) throws IOException {
		body.writeShort(5);
		body.writeUTF("skil");
		ClientData.writeRecord(body, "skil", skill(STONE, 1));
		body.writeUTF("skil");
		ClientData.writeRecord(body, "skil", skill(BOOK, 1));
		body.writeUTF("prop");
		ClientData.writeRecord(body, "prop", item("prop", HERB));
		body.writeUTF("prop");
		ClientData.writeRecord(body, "prop", item("prop", NET));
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

	/** Whether put would find a place for the slot's item: its stack (a prop) or a free slot. */
	private static boolean room(Slot[] slots, Slot slot) {
		return Arrays.asList(slots).contains(null) || "prop".equals(slot.cate) && find(slots, slot.id) != null;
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

	/** A bag page by its number: the first, the second, none (locked). */
	private static Slot[] page(Hero hero, int page) {
		return page == 0 ? hero.bag : page == 1 ? hero.page2 : null;
	}

	/** The page's slot at the index: null for no such page or index, or an empty slot. */
	private static Slot at(Slot[] slots, int index) {
		return slots != null && index >= 0 && index < slots.length ? slots[index] : null;
	}

	/** 7/3 as a push for the bag's second page. */
	private static Packet secondPage(Hero hero) throws IOException {
		Packet p = Wire.push(7, 3);
		p.out().writeByte(1);
		writePack(p.out(), hero.page2, PAGE2_SIZE);
		return p;
	}

	/** 7/-4: items gone from a bag slot (ShopPanel.applyItemUpdate: page, index, cate, id, amount removed). */
	private static Packet removed(int index, Slot slot, int amount) throws IOException {
		return removed(0, index, slot, amount);
	}

	private static Packet removed(int page, int index, Slot slot, int amount) throws IOException {
		Packet p = Wire.push(7, -4);
		p.out().writeByte(page);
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
		if (menus(p, in, role, hero, out)) {
			return out;
		}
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
			auctions(p, in, role, hero, out);
			break;
		case 11:
			mail(p, in, role, hero, out);
			break;
		case 13:
			pets(p, in, hero, out);
			break;
		case 15:
			chat(p, in, role, out);
			break;
		case 16:
			people(p, in, role, hero, out);
			break;
		case 17:
			standing(p, in, role, out);
			break;
		case 3:
		case 14:
		case 18:
		case 19:
			places(p, in, role, hero, out);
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
		case 8: { // open a locked bag page: a new role's second page, asked in a box whose OK sends 2/8 again with the
			// page (GameHandler's sendpt); then the page and its size (ShopPanel 520)
			Hero hero = hero(c.role);
			if (hero.page2Size > 0) {
				out.add(World.message(p, -100, "Bag", "Nothing to open"));
			} else if (in.available() == 0) {
				Packet box = Wire.notice(p, -100, 2, 8);
				box.out().writeUTF("Bag");
				box.out().writeUTF("Open the bag's page 2?");
				box.out().writeShort(2);
				box.out().writeUTF("OK");
				box.out().writeUTF("sendpt(0,2,8)");
				box.out().writeUTF("Cancel");
				box.out().writeUTF("close");
				box.out().writeByte(1);
				out.add(box);
			} else {
				hero.page2Size = PAGE2_SIZE;
				Packet page = Wire.reply(p, 2, 8);
				page.out().writeByte(in.readByte());
				page.out().writeShort(PAGE2_SIZE);
				out.add(page);
			}
			break;
		}
		case 9: // open a stone slot: no stones
			out.add(World.message(p, -100, "Bag", "Nothing to open"));
			break;
		case 11: // open a locked life-skill slot ('oact'): opened (RoleManager 523)
			out.add(Wire.reply(p, 2, 11));
			break;
		case 12: // forget a life skill ('fget') or learn one ('slve'): its proficiency starts again (6/9 = 1545, as
		case 13: { // after making: byte 1, rank, proficiency, its top)
			in.readInt();
			out.add(Wire.reply(p, 2, p.minor));
			Packet live = Wire.push(6, 9);
			live.out().writeByte(1);
			live.out().writeUTF("Novice");
			live.out().writeInt(0);
			live.out().writeInt(100);
			out.add(live);
			break;
		}
		case 15: // the effects page (MenuController 500 = 2/-12)
			out.add(effects(Wire.reply(p, 2, -12), c.role, hero(c.role)));
			break;
		case 19: // the shortcut keys (SkillMenuHandler.sendShortcutKeys): kept by the client, confirmed
			out.add(Wire.reply(p, 2, 19));
			break;
		case 20: // open a mailbox ('pomo'): the role's "port" is set, the menus then offer mail
			c.role.put("port", 1);
			out.add(Wire.reply(p, 2, 20));
			out.add(changedAs(c.role, "port"));
			break;
		case 21: { // the settings' refusal flags: three bytes, kept and sent back (2/-15, RoleManager 497)
			byte[] flags = { in.readByte(), in.readByte(), in.readByte() };
			c.role.put("refuse", flags);
			out.add(Wire.reply(p, 2, 21));
			Packet kept = Wire.push(2, -15);
			kept.out().write(flags);
			out.add(kept);
			break;
		}
		case 14: // leave the game: back to the login menu (526)
			out.add(Wire.reply(p, 2, 14));
			break;
		case 25: // bind a phone number (phbd): bound (537, RoleManager 891)
			out.add(Wire.reply(p, 2, 25));
			break;
		default:
			break;
		}
		return out;
	}

	/** 2/-2 with each value written as the role definition types it (byte, short, int, string, grup). */
	static Packet changedAs(Map<String, Object> role, String... fields) throws IOException {
		ClientData.Def def = ClientData.def("role");
		Packet p = Wire.push(2, -2);
		p.out().writeInt(fields.length);
		for (String field : fields) {
			p.out().writeUTF(field);
			String type = def.attrs.get(def.names.indexOf(field)).get("type");
			if ("byte".equals(type)) {
				p.out().writeByte(number(role, field));
			} else if ("short".equals(type)) {
				p.out().writeShort(number(role, field));
			} else if ("string".equals(type)) {
				p.out().writeUTF(String.valueOf(role.getOrDefault(field, "")));
			} else if ("grup".equals(type)) { // short count + the records of its parm type
				List<?> records = (List<?>) role.get(field);
				p.out().writeShort(records.size());
				for (Object record : records) {
					ClientData.writeRecord(p.out(), def.attrs.get(def.names.indexOf(field)).get("parm"),
							(Map<String, ?>) record);
				}
			} else {
				p.out().writeInt(number(role, field));
			}
		}
		return p;
	}

	private void bag(Packet p, DataInputStream in, Map<String, Object> role, Hero hero, List<Packet> out)
			throws IOException {
		switch (p.group()) {
		case 0x0501: { // 5/1 use an item: page, index, item id, byte on a pet, target id
			int from = in.readByte();
			int index = in.readShort();
			int id = in.readInt();
			if (index < 0) { // the Options -> Items page names the item only
				from = 0;
				index = Arrays.asList(hero.bag).indexOf(find(hero.bag, id));
			}
			Slot[] slots = page(hero, from);
			Slot slot = at(slots, index);
			if (slot == null || !"prop".equals(slot.cate) || slot.id != HERB) { // the herb is what heals
				out.add(World.message(p, -100, "Use", "That cannot be used here"));
				break;
			}
			out.add(Wire.reply(p, 5, 1));
			take(slots, index, 1);
			role.put("hp", Math.min(number(role, "maxhp"), number(role, "hp") + 20));
			out.add(changed(role, "hp"));
			out.add(removed(from, index, slot, 1));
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
			// the slot emptied, not the page again: RoleManager.readItemList pads a page as if its filled slots came first
			out.add(old == null ? removed(index, slot, 1) : bagPage(hero));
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
			int from = in.readByte();
			int index = in.readShort();
			in.readUTF();
			in.readInt();
			int amount = in.readShort();
			Slot[] slots = page(hero, from);
			Slot slot = at(slots, index);
			int taken = slot == null ? 0 : take(slots, index, amount);
			out.add(Wire.reply(p, 7, 1));
			if (taken > 0) {
				out.add(removed(from, index, slot, taken));
			}
			break;
		}
		case 0x0702: { // 7/2 move: page, index, cate, id, amount, to page (the same page: split to its first free slot)
			int from = in.readByte();
			int index = in.readShort();
			in.readUTF();
			in.readInt();
			int amount = in.readShort();
			int to = in.available() > 0 ? in.readByte() : from;
			Slot[] source = page(hero, from);
			Slot[] target = page(hero, to);
			Slot slot = at(source, index);
			int free = target == null ? -1 : Arrays.asList(target).indexOf(null);
			if (slot != null && amount > 0 && free >= 0 && (source != target || amount < slot.num)) {
				int taken = take(source, index, amount);
				target[free] = new Slot(slot.cate, slot.id, taken);
			} else if (target == null || free < 0) {
				out.add(World.message(p, -100, "Bag", "That page has no free slot"));
				break;
			}
			out.add(Wire.reply(p, 7, 2));
			out.add(bagPage(hero));
			out.add(secondPage(hero));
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
		case 0x0707: { // 7/7 take out of the depot: depot index, id, cate, amount (1799: the same, taken from the depot)
			int index = in.readShort();
			in.readInt();
			in.readUTF();
			int amount = in.readShort();
			Slot slot = index >= 0 && index < BAG_SIZE ? hero.depot[index] : null;
			if (slot == null || amount <= 0 || !room(hero.bag, slot)) {
				out.add(World.message(p, -100, "Depot", slot == null ? "Nothing there" : amount <= 0
						? "Take out at least one" : "The bag is full"));
				break;
			}
			int taken = take(hero.depot, index, amount);
			put(hero.bag, slot.cate, slot.id, taken);
			Packet reply = Wire.reply(p, 7, 7);
			reply.out().writeShort(index);
			reply.out().writeInt(slot.id);
			reply.out().writeUTF(slot.cate);
			reply.out().writeShort(taken);
			out.add(reply);
			out.add(bagPage(hero));
			break;
		}
		case 0x0708: { // 7/8 put into the depot: page, index, cate, id, amount (1800: short n, n x (depot index, id,
			in.readByte(); // cate, amount added))
			int index = in.readShort();
			in.readUTF();
			in.readInt();
			int amount = in.readShort();
			Slot slot = index >= 0 && index < BAG_SIZE ? hero.bag[index] : null;
			if (slot == null || amount <= 0 || !room(hero.depot, slot)) {
				out.add(World.message(p, -100, "Depot", slot == null ? "Nothing there" : amount <= 0
						? "Put in at least one" : "The depot is full"));
				break;
			}
			int taken = take(hero.bag, index, amount);
			Packet reply = Wire.reply(p, 7, 8);
			reply.out().writeShort(1);
			reply.out().writeShort(put(hero.depot, slot.cate, slot.id, taken));
			reply.out().writeInt(slot.id);
			reply.out().writeUTF(slot.cate);
			reply.out().writeShort(taken);
			out.add(reply);
			out.add(removed(index, slot, taken));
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
		case 5: { // open the talents (SkillMenuHandler 1541): byte pages, per page UTF name, short n, tale records;
			// byte stones, per stone byte state (1 set: + its skil record, 0 empty, -1 locked)
			Packet reply = Wire.reply(p, 6, 5);
			reply.out().writeByte(2);
			reply.out().writeUTF("Talents");
			reply.out().writeShort(2);
			ClientData.writeRecord(reply.out(), "tale", talent(TALE_POWER, hero.talents.get(TALE_POWER)));
			ClientData.writeRecord(reply.out(), "tale", talent(TALE_GUARD, hero.talents.get(TALE_GUARD)));
			reply.out().writeUTF("Arts");
			reply.out().writeShort(1);
			ClientData.writeRecord(reply.out(), "tale", talent(TALE_FOCUS, hero.talents.get(TALE_FOCUS)));
			reply.out().writeByte(hero.stones.length);
			for (int stone : hero.stones) {
				reply.out().writeByte(Math.min(stone, 1));
				if (stone > 0) {
					ClientData.writeRecord(reply.out(), "skil", skill(stone, 1));
				}
			}
			out.add(reply);
			break;
		}
		case 3: { // learn: a talent point (1535 the talent, 1539 refresh) or a skill level (2/-8 the skill)
			int id = in.readInt();
			Integer points = hero.talents.get(id);
			if (points != null) {
				if (points >= 5 || number(role, "slpot") <= 0) {
					out.add(World.message(p, -100, "Talents", points >= 5 ? "Already at its best" : "No points left"));
					break;
				}
				hero.talents.put(id, points + 1);
				role.put("slpot", number(role, "slpot") - 1);
				Packet tale = Wire.push(6, -1);
				ClientData.writeRecord(tale.out(), "tale", talent(id, points + 1));
				out.add(tale);
				out.add(changedAs(role, "slpot"));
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
		case 4: { // set a skill stone: byte page, short bag index, int stone, byte slot (1540: its skil record); it
			in.readByte(); // leaves the bag
			int index = in.readShort();
			int id = in.readInt();
			int at = in.readByte();
			Slot slot = index >= 0 && index < BAG_SIZE ? hero.bag[index] : null;
			if (slot == null || !"skil".equals(slot.cate) || slot.id != id || at < 0 || at >= hero.stones.length
					|| hero.stones[at] < 0) {
				out.add(World.message(p, -100, "Stone",
						slot == null || slot.id != id || !"skil".equals(slot.cate) ? "No such stone" : "That slot is locked"));
				break;
			}
			hero.stones[at] = id;
			take(hero.bag, index, 1);
			Packet reply = Wire.reply(p, 6, 4);
			ClientData.writeRecord(reply.out(), "skil", skill(id, 1));
			out.add(reply);
			out.add(removed(index, slot, 1));
			break;
		}
		case 10: { // a pet learns a skill book: byte page, short bag index, int book, int pet (1546: short slot, its skil
			// record, into the pet's first free slot "s"+slot); the book leaves the bag
			int page = in.readByte();
			int index = in.readShort();
			int id = in.readInt();
			int petId = in.readInt();
			Slot[] slots = page(hero, page);
			Slot slot = at(slots, index);
			Map<String, Object> pet = null;
			for (Map<String, Object> held : hero.pets) {
				pet = (Integer) held.get("id") == petId ? held : pet;
			}
			int at = 0;
			while (pet != null && at < 4 && number(pet, "s" + at) == 1) {
				at++;
			}
			if (slot == null || slot.id != id || !"skil".equals(slot.cate) || !"pslat".equals(skill(id, 1).get("sys"))
					|| pet == null || at == 4) {
				out.add(World.message(p, -100, "Learn", pet == null ? "No such pet" : at == 4 ? "No free skill slot" : "No such book"));
				break;
			}
			pet.put("s" + at, 1);
			pet.put(at == 0 ? "skil" : "tbsl" + at, skill(id, 1));
			take(slots, index, 1);
			Packet reply = Wire.reply(p, 6, 10);
			reply.out().writeShort(at);
			ClientData.writeRecord(reply.out(), "skil", skill(id, 1));
			out.add(reply);
			out.add(removed(page, index, slot, 1));
			break;
		}
		case 7: { // a life skill's formulas (1543): int skill, UTF kind, UTF order, short offset -> short total,
			// short per page, short n, n x (fmla record, short how many the bag can make)
			in.readInt();
			String kind = in.readUTF();
			in.readUTF();
			int offset = Math.max(0, in.readShort());
			List<Integer> ids = new ArrayList<>();
			for (int id : FORMULAS) {
				if (kind.equals(formulaKind(id))) {
					ids.add(id);
				}
			}
			Packet reply = Wire.reply(p, 6, 7);
			reply.out().writeShort(ids.size());
			reply.out().writeShort(FORMULA_PAGE);
			List<Integer> page = ids.subList(Math.min(offset, ids.size()), Math.min(offset + FORMULA_PAGE, ids.size()));
			reply.out().writeShort(page.size());
			for (int id : page) {
				ClientData.writeRecord(reply.out(), "fmla", formula(id));
				reply.out().writeShort(count(hero.bag, HERB) / herbsFor(id));
			}
			out.add(reply);
			break;
		}
		case 12: { // a life skill's kinds of formulas (1548): int skill -> short n, n x (UTF kind, UTF name)
			in.readInt();
			Packet reply = Wire.reply(p, 6, 12);
			reply.out().writeShort(2);
			reply.out().writeUTF("tonic");
			reply.out().writeUTF("Tonics");
			reply.out().writeUTF("salve");
			reply.out().writeUTF("Salves");
			out.add(reply);
			break;
		}
		case 8: { // a formula's text (1544)
			int id = in.readInt();
			Packet reply = Wire.reply(p, 6, 8);
			reply.out().writeUTF(formula(id).get("name") + ": " + herbsFor(id) + " herbs make one herb of more strength.");
			out.add(reply);
			break;
		}
		case 13: { // gather at a point: int point, int map (1549: int life skill, byte 1, rank, proficiency, its top,
			// byte 1 = may gather again, byte n, n x (UTF item, byte count)); two herbs into the bag
			int point = in.readInt();
			in.readInt();
			if (point != HERB_PATCH || put(hero.bag, "prop", HERB, 2) < 0) {
				out.add(World.message(p, -100, "Gather", point != HERB_PATCH ? "Nothing grows here" : "The bag is full"));
				break;
			}
			hero.adept = Math.min(100, hero.adept + 5);
			Packet reply = Wire.reply(p, 6, 13);
			reply.out().writeInt(GATHER);
			reply.out().writeByte(1);
			reply.out().writeUTF("Novice");
			reply.out().writeInt(hero.adept);
			reply.out().writeInt(100);
			reply.out().writeByte(1);
			reply.out().writeByte(1);
			reply.out().writeUTF("Herb");
			reply.out().writeByte(2);
			out.add(reply);
			out.add(bagPage(hero));
			break;
		}
		case 9: { // make: the formula's herbs become one (1545: byte 1, life skill rank, proficiency, its top), one
			// proficiency more
			int id = in.readInt();
			int herbs = herbsFor(id);
			int index = Arrays.asList(hero.bag).indexOf(find(hero.bag, HERB));
			if (index < 0 || hero.bag[index].num < herbs) {
				out.add(World.message(p, -100, "Make", herbs + " herbs are needed"));
				break;
			}
			Slot slot = hero.bag[index];
			take(hero.bag, index, herbs - 1);
			hero.adept = Math.min(100, hero.adept + 1);
			Packet reply = Wire.reply(p, 6, 9);
			reply.out().writeByte(1);
			reply.out().writeUTF("Novice");
			reply.out().writeInt(hero.adept);
			reply.out().writeInt(100);
			out.add(reply);
			out.add(removed(index, slot, herbs - 1));
			break;
		}
		default: // 6/13: kept
			break;
		}
	}

	/** The life skill's formulas: three tonics (two, three and four herbs), one salve (five). */
	static final int[] FORMULAS = { TONIC, TONIC + 1, TONIC + 2, TONIC + 3 };

	private static int herbsFor(int formula) {
		return 2 + Math.max(0, formula - TONIC);
	}

	private static String formulaKind(int formula) {
		return formula - TONIC < 3 ? "tonic" : "salve";
	}

	private static Map<String, Object> formula(int id) {
		String[] names = { "Herb tonic", "Strong tonic", "Great tonic", "Herb salve" };
		Map<String, Object> formula = new HashMap<>();
		formula.put("id", id);
		formula.put("name", names[Math.max(0, Math.min(3, id - TONIC))]);
		formula.put("icon", "sk_2");
		formula.put("llev", 0);
		return formula;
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

	// ---- a fight: 9/1 (touching the map's monster) starts it; each action the client sends is a round (with a pet
	// out, the role's and the pet's together)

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
		case 9: { // defend: byte side
			Battle battle = hero.battle;
			if (battle == null || held(p, in.readByte() == 1, role, hero, out)) {
				break;
			}
			battle.round++;
			boolean run = p.minor == 8;
			boolean skill = p.minor == 6;
			int skillId = 0;
			Slot herb = null;
			int index = -1;
			if (skill) {
				skillId = in.readInt();
			} else if (p.minor == 7) { // a herb (the one item usable in a fight) heals the role for 20
				in.readInt();
				index = in.readShort();
				herb = index >= 0 && index < BAG_SIZE && hero.bag[index] != null && hero.bag[index].id == HERB
						? hero.bag[index] : null;
			}
			boolean acts = p.minor == 5 || skill;
			if (skill && number(role, "mp") < 5) {
				acts = false;
			}
			int damage = Math.max(1, number(role, "miatt") - 2) * (skill ? 2 : 1);
			if (skill && acts) {
				role.put("mp", number(role, "mp") - 5);
			}
			List<byte[]> actions = new ArrayList<>();
			if (run) {
				actions.add(escape(roleId, role));
			} else if (herb != null || skill && acts && "own".equals(skill(skillId, 1).get("useob"))) {
				// a herb (one less in the bag) or a heal skill (Mend, 15) heals the role
				if (herb != null) {
					take(hero.bag, index, 1);
					out.add(removed(index, herb, 1));
				}
				int before = number(role, "hp");
				role.put("hp", Math.min(number(role, "maxhp"), before + (herb != null ? 20 : 15)));
				actions.add(hit(roleId, 0, role, roleId, 0, before - number(role, "hp"), number(role, "hp"),
						number(role, "mp"), herb != null ? item("prop", HERB) : skill(skillId, 1)));
			} else if (acts) {
				battle.monsterHp = Math.max(0, battle.monsterHp - damage);
				actions.add(hit(roleId, 0, role, 0, 0, damage, battle.monsterHp, 0,
						skill ? skill(skillId, 1) : null));
			}
			if (!run) {
				petHit(battle, hero, role, actions);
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
				}
				// the fight's hp and mp kept (a run too)
				out.add(run ? changed(role, "hp", "mp") : changed(role, "exp", "hp", "mp"));
				// 9/-5 the result (won: the client takes the monster off the map), 9/-7 away (run)
				out.add(Wire.push(9, run ? -7 : -5));
			} else {
				out.add(roundEnd(role, battle));
			}
			break;
		}
		case 12: { // catch: byte slot -> 9/-2 a "cpet" action (caught or not, the slot); caught: the result 9/-5
			Battle battle = hero.battle;
			Slot net = find(hero.bag, NET);
			if (battle == null || held(p, false, role, hero, out)) {
				break;
			}
			int slot = in.readByte();
			battle.round++;
			// the client's own odds (BattleEngine 2316) with a fixed draw: a weakened Slime (a hit taken) is caught
			int lost = 100 - battle.monsterHp * 100 / 30;
			boolean caught = net != null && 4 * (number(role, "grade") - 1) + lost + 20 >= 40;
			if (net != null) {
				int index = Arrays.asList(hero.bag).indexOf(net);
				take(hero.bag, index, 1);
				out.add(removed(index, net, 1));
			}
			java.io.ByteArrayOutputStream action = new java.io.ByteArrayOutputStream();
			DataOutputStream cpet = new DataOutputStream(action);
			cpet.writeInt(roleId);
			cpet.writeByte(0);
			cpet.writeUTF("cpet");
			cpet.writeByte(caught ? 1 : 0);
			cpet.writeByte(slot);
			List<byte[]> actions = new ArrayList<>(Arrays.asList(action.toByteArray()));
			if (!caught) {
				petHit(battle, hero, role, actions);
				int bite = Math.max(1, 4 - (number(role, "def") / 2));
				role.put("hp", Math.max(1, number(role, "hp") - bite));
				actions.add(hit(0, 0, monster(battle), roleId, 0, bite, number(role, "hp"), number(role, "mp"), null));
			}
			Packet update = Wire.reply(p, 9, -2);
			update.out().writeByte(actions.size());
			for (byte[] one : actions) {
				update.out().write(one);
			}
			update.out().writeByte(caught ? 1 : 2);
			stats(update.out(), roleId, number(role, "hp"), number(role, "maxhp"), number(role, "mp"),
					number(role, "maxmp"));
			if (!caught) {
				stats(update.out(), 0, battle.monsterHp, 30, 0, 0);
			}
			out.add(update);
			if (caught) {
				hero.battle = null;
				hero.pets.add(pet(PUFF + hero.pets.size(), "Slime"));
				role.put("exp", number(role, "exp") + 10);
				out.add(changed(role, "exp", "hp"));
				out.add(changedAs(role, "pets"));
				out.add(Wire.push(9, -5));
			} else {
				out.add(roundEnd(role, battle));
			}
			break;
		}
		case 19: { // watch another player's fight: int id -> 9/19 (2323): id, mode, the 16 sides (the other player
			// against a Slime)
			int id = in.readInt();
			if (id != OTHER) {
				out.add(World.message(p, -100, "Watch", "Nobody is fighting there"));
				break;
			}
			Map<String, Object> other = otherRole();
			Packet watch = Wire.reply(p, 9, 19);
			DataOutputStream body = watch.out();
			body.writeInt(OTHER);
			body.writeShort(1);
			body.writeByte(0);
			body.writeInt(0);
			body.writeByte(0);
			ClientData.writeRecord(body, "mnst", monster(new Battle()));
			body.writeByte(1);
			body.writeInt(OTHER);
			body.writeByte(0);
			ClientData.writeRecord(body, "srle", other);
			for (int i = 2; i < 16; i++) {
				body.writeByte(-1);
			}
			out.add(watch);
			// then its rounds (BattleController queues 9/-2 and 9/-4 for the canvas): Bram hits the Slime, the Slime
			// bites back, until it is beaten: the result (9/-5) takes the watcher back to the map
			Battle watched = new Battle();
			while (watched.monsterHp > 0) {
				watched.round++;
				int damage = Math.max(1, number(other, "miatt") - 2);
				watched.monsterHp = Math.max(0, watched.monsterHp - damage);
				List<byte[]> actions = new ArrayList<>();
				actions.add(hit(OTHER, 0, other, 0, 0, damage, watched.monsterHp, 0, null));
				if (watched.monsterHp > 0) {
					other.put("hp", number(other, "hp") - 1);
					actions.add(hit(0, 0, monster(watched), OTHER, 0, 1, number(other, "hp"), number(other, "mp"), null));
				}
				Packet update = Wire.push(9, -2);
				update.out().writeByte(actions.size());
				for (byte[] action : actions) {
					update.out().write(action);
				}
				update.out().writeByte(2);
				stats(update.out(), 0, watched.monsterHp, 30, 0, 0);
				stats(update.out(), OTHER, number(other, "hp"), number(other, "maxhp"), number(other, "mp"),
						number(other, "maxmp"));
				out.add(update);
				out.add(watched.monsterHp > 0 ? roundEnd(other, watched) : Wire.push(9, -5));
			}
			break;
		}
		case 20: // stop watching (2324: back to the map)
			out.add(Wire.reply(p, 9, 20));
			break;
		case 10: // the client's own end report (standalone fights): nothing to answer
		default:
			break;
		}
	}

	/**
	 * With a pet out that acts (BattleCanvas.petCanAct: alive, at least 20 happy, no higher grade than the role), the
	 * client sends the role's action once the pet has chosen, then the pet's (side 1): the role's is held, and the
	 * pet's plays it as the round of both. True when the action was taken so.
	 */
	private boolean held(Packet p, boolean pet, Map<String, Object> role, Hero hero, List<Packet> out)
			throws IOException {
		Battle battle = hero.battle;
		Packet held = battle.held;
		if (pet && held != null) {
			battle.held = null;
			battle.pet = p;
			fight(held, held.in(), role, hero, out);
			battle.pet = null;
			return true;
		}
		if (!pet && battle.pet == null && fighter(hero, role) != null) {
			battle.held = p;
			return true;
		}
		return false;
	}

	/** The pet out that acts in the role's fights (the client's BattleCanvas.petCanAct), or null. */
	private static Map<String, Object> fighter(Hero hero, Map<String, Object> role) {
		for (Map<String, Object> pet : hero.pets) {
			if ("fight".equals(pet.get("state")) && number(pet, "hp") > 0 && number(pet, "happy") >= 20
					&& number(pet, "grade") <= number(role, "grade")) {
				return pet;
			}
		}
		return null;
	}

	/** The pet's attack (9/5 side 1) after the role's: its own, from its slot behind the role (BattleCanvas: 0 + 4). */
	private static void petHit(Battle battle, Hero hero, Map<String, Object> role, List<byte[]> actions)
			throws IOException {
		Map<String, Object> pet = fighter(hero, role);
		if (battle.pet == null || battle.pet.minor != 5 || pet == null || battle.monsterHp <= 0) {
			return;
		}
		int damage = Math.max(1, number(pet, "miatt") - 2);
		battle.monsterHp = Math.max(0, battle.monsterHp - damage);
		actions.add(hit((Integer) role.get("id"), 4, pet, 0, 0, damage, battle.monsterHp, 0, null));
	}

	private static Map<String, Object> monster(Battle battle) {
		Map<String, Object> monster = new HashMap<>();
		monster.put("id", MONSTER);
		monster.put("name", "Slime");
		monster.put("amt", "mnst1.anmt");
		monster.put("type", "slime");
		monster.put("cgrad", 1);
		monster.put("cbz", 1); // catchable (BattleCanvas phase 6)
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
	 * One action of 9/-2 (BattleCanvas.readAction): int owner, byte slot, UTF kind (+ 4 UTFs for a skill, 1 for an
	 * item), byte 0 buffs, int actor hp, int actor mp, byte 1 target: int owner, byte slot, byte hit 1, int protector
	 * -1, int hp change, byte knocked out, int 0, int counter -1, int 0, int reflect 0, int 0, byte 0 effects, int hp,
	 * int mp.
	 */
	private static byte[] hit(int owner, int slot, Map<String, Object> actor, int targetOwner, int targetSlot,
			int damage, int targetHp, int targetMp, Map<String, Object> skill) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(owner);
		out.writeByte(slot);
		if (skill != null && !skill.containsKey("lever")) { // an item (no skill level): its name
			out.writeUTF("prop");
			out.writeUTF((String) skill.get("name"));
		} else if (skill != null) {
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

	/** 9/-4 the round's end: no buffs, each side's values; the role's turn state 1 opens its menu (BattleCanvas 1578). */
	private static Packet roundEnd(Map<String, Object> role, Battle battle) throws IOException {
		Packet end = Wire.push(9, -4);
		end.out().writeByte(0);
		end.out().writeByte(2);
		stats(end.out(), (Integer) role.get("id"), number(role, "hp"), number(role, "maxhp"), number(role, "mp"),
				number(role, "maxmp"));
		end.out().writeByte(1);
		end.out().writeByte(0);
		end.out().writeByte(0);
		stats(end.out(), 0, battle.monsterHp, 30, 0, 0);
		end.out().writeByte(0);
		end.out().writeByte(0);
		end.out().writeByte(0);
		return end;
	}

	// ---- auctions (AuctionHandler): the shared market (goods for sale, wanted items); money is not kept

	private void auctions(Packet p, DataInputStream in, Map<String, Object> role, Hero hero, List<Packet> out)
			throws IOException {
		int roleId = (Integer) role.get("id");
		switch (p.minor) {
		case 13: // all goods by page: short offset (2573, read as 2561); one's own ("My auctions" 1: 3 UTFs, short
		case 1: // offset -> 2561); found by name (6: UTF name, 3 UTFs, short offset -> 2566); one's own after taking
		case 6: // one back (4: int id, short offset -> 2564): short total, short per page, short n, n x (int id, UTF
		case 4: { // cate, int item, UTF name, byte count, UTF money, int start, int buyout)
			String name = p.minor == 6 ? in.readUTF() : "";
			if (p.minor == 1 || p.minor == 6) {
				in.readUTF();
				in.readUTF();
				in.readUTF();
			} else if (p.minor == 4) {
				Goods back = goodsById(in.readInt());
				if (back != null && back.seller == roleId && put(hero.bag, back.cate, back.item, back.num) >= 0) {
					market.remove(back);
					out.add(bagPage(hero));
				}
			}
			int offset = Math.max(0, in.readShort());
			boolean own = p.minor == 1 || p.minor == 4;
			List<Goods> found = new ArrayList<>();
			for (Goods goods : market) {
				if ((!own || goods.seller == roleId)
						&& itemName(goods.cate, goods.item).toLowerCase().contains(name.toLowerCase())) {
					found.add(goods);
				}
			}
			List<Goods> page = found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE_SIZE, found.size()));
			Packet reply = Wire.reply(p, 10, p.minor);
			reply.out().writeShort(found.size());
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(page.size());
			for (Goods goods : page) {
				reply.out().writeInt(goods.id);
				reply.out().writeUTF(goods.cate);
				reply.out().writeInt(goods.item);
				reply.out().writeUTF(itemName(goods.cate, goods.item));
				reply.out().writeByte(goods.num);
				reply.out().writeUTF(goods.money);
				reply.out().writeInt(goods.start);
				reply.out().writeInt(goods.buyout);
			}
			out.add(0, reply);
			break;
		}
		case 14: // all wanted items by page: short offset (2574, read as 2568); one's own ("My wanted items" 8: 3
		case 8: // UTFs, short offset -> 2568); found by name (11: UTF name, 3 UTFs, short offset -> 2571); one's own
		case 11: // after taking one back (10: int id, short offset -> 2570): short total, short per page, short n,
		case 10: { // n x (int id, UTF name, short count, UTF money, int price)
			String name = p.minor == 11 ? in.readUTF() : "";
			if (p.minor == 8 || p.minor == 11) {
				in.readUTF();
				in.readUTF();
				in.readUTF();
			} else if (p.minor == 10) {
				int id = in.readInt();
				wanted.removeIf(w -> w.id == id && w.buyer == roleId);
			}
			int offset = Math.max(0, in.readShort());
			boolean own = p.minor == 8 || p.minor == 10;
			List<Wanted> found = new ArrayList<>();
			for (Wanted w : wanted) {
				if ((!own || w.buyer == roleId) && w.name.toLowerCase().contains(name.toLowerCase())) {
					found.add(w);
				}
			}
			List<Wanted> page = found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE_SIZE, found.size()));
			Packet reply = Wire.reply(p, 10, p.minor);
			reply.out().writeShort(found.size());
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(page.size());
			for (Wanted w : page) {
				reply.out().writeInt(w.id);
				reply.out().writeUTF(w.name);
				reply.out().writeShort(w.num);
				reply.out().writeUTF(w.money);
				reply.out().writeInt(w.price);
			}
			out.add(reply);
			break;
		}
		case 2: { // bid or buy: goods id, price, 0 the buyout ("ouct"; 2562: the client asks for its page again);
			int id = in.readInt(); // the goods go to the bag
			Goods goods = goodsById(id);
			int price = in.readInt();
			price = price == 0 && goods != null && goods.buyout > 0 ? goods.buyout : price;
			if (goods == null || goods.seller == roleId || price < goods.start) {
				Packet refused = Wire.reply(p, 10, 9);
				refused.out().writeUTF(goods == null ? "Sold out" : goods.seller == roleId ? "That is your own"
						: "The lowest price is " + goods.start);
				out.add(refused);
				break;
			}
			if (put(hero.bag, goods.cate, goods.item, goods.num) < 0) {
				Packet refused = Wire.reply(p, 10, 9);
				refused.out().writeUTF("The bag is full");
				out.add(refused);
				break;
			}
			market.remove(goods);
			out.add(Wire.reply(p, 10, 2));
			out.add(bagPage(hero));
			break;
		}
		case 3: { // sell: byte 0, short index, UTF cate, int id, byte count, UTF money, UTF note, int start, int buyout
			in.readByte();
			int index = in.readShort();
			String cate = in.readUTF();
			int item = in.readInt();
			int num = Math.max(1, in.readByte());
			String money = in.readUTF();
			in.readUTF();
			int start = in.readInt();
			int buyout = in.readInt();
			Slot slot = index >= 0 && index < BAG_SIZE ? hero.bag[index] : null;
			if (slot == null || slot.id != item || slot.num < num) {
				Packet refused = Wire.reply(p, 10, 5);
				refused.out().writeUTF("The bag has no such item");
				out.add(refused);
				break;
			}
			take(hero.bag, index, num);
			market.add(new Goods(nextGoods++, cate, item, num, money, start, buyout, roleId));
			out.add(Wire.reply(p, 10, 3));
			out.add(removed(index, slot, num));
			break;
		}
		case 7: { // want an item (2567): UTF cate, UTF name, short count, UTF money, int price, UTF note
			in.readUTF();
			String name = in.readUTF();
			int num = in.readShort();
			String money = in.readUTF();
			int price = in.readInt();
			wanted.add(new Wanted(nextWanted++, name, num, money, price, roleId));
			out.add(Wire.reply(p, 10, 7));
			break;
		}
		case 12: { // sell to a wanted item: int id, int count (2572: the client asks for its list again)
			int id = in.readInt();
			int num = in.readInt();
			Wanted w = null;
			for (Wanted each : wanted) {
				w = each.id == id ? each : w;
			}
			Slot slot = w == null ? null : findNamed(hero.bag, w.name);
			if (w == null || w.buyer == roleId || slot == null || num <= 0 || num > w.num || slot.num < num) {
				Packet refused = Wire.reply(p, 10, 5);
				refused.out().writeUTF(w == null ? "Nobody wants that now" : w.buyer == roleId ? "That is your own"
						: num > w.num ? "Only " + w.num + " are wanted" : "The bag has not enough of " + w.name);
				out.add(refused);
				break;
			}
			int index = Arrays.asList(hero.bag).indexOf(slot);
			take(hero.bag, index, num);
			w.num -= num;
			if (w.num == 0) {
				wanted.remove(w);
			}
			out.add(Wire.reply(p, 10, 12));
			out.add(removed(index, slot, num));
			break;
		}
		case 5: { // goods' details (2565: UTF text): int id
			Goods goods = goodsById(in.readInt());
			Packet reply = Wire.reply(p, 10, 5);
			reply.out().writeUTF(goods == null ? "No longer listed" : itemName(goods.cate, goods.item) + " x" + goods.num
					+ ": from " + goods.start + ", bought out at " + goods.buyout + " " + goods.money);
			out.add(reply);
			break;
		}
		// a wanted item's details (2569: UTF text): int id
		case 9: {
			int id = in.readInt();
			Wanted w = null;
			for (Wanted each : wanted) {
				w = each.id == id ? each : w;
			}
			Packet reply = Wire.reply(p, 10, 9);
			reply.out().writeUTF(w != null ? w.name + " x" + w.num + " wanted at " + w.price + " " + w.money + " each"
					: "No longer listed");
			out.add(reply);
			break;
		}
		default:
			break;
		}
	}

	private Goods goodsById(int id) {
		for (Goods goods : market) {
			if (goods.id == id) {
				return goods;
			}
		}
		return null;
	}

	private static String itemName(String cate, int id) {
		return (String) item(cate, id).get("name");
	}

	private static Slot findNamed(Slot[] slots, String name) {
		for (Slot slot : slots) {
			if (slot != null && itemName(slot.cate, slot.id).equalsIgnoreCase(name)) {
				return slot;
			}
		}
		return null;
	}

	// ---- the faction (RoleManager, 12), rewards (MenuController, 14/16-17), achievements and titles (17), recharge (20)

	private boolean menus(Packet p, DataInputStream in, Map<String, Object> role, Hero hero, List<Packet> out)
			throws IOException {
		int roleId = (Integer) role.get("id");
		boolean member = !"".equals(role.getOrDefault("fana", ""));
		switch (p.group()) {
		case 0x0c01: { // found a faction: UTF name (3073: back to the map)
			String name = in.readUTF();
			if (member) {
				out.add(World.message(p, -100, "Faction", "You are in " + role.get("fana") + " already"));
				break;
			}
			role.put("fana", name);
			role.put("faof", "boss");
			out.add(Wire.reply(p, 12, 1));
			out.add(changedAs(role, "fana", "faof"));
			break;
		}
		case 0x0c03: { // the members: UTF order, short offset (3075: short total, short per page, short n, n x (int id,
			// UTF name, short grade, UTF job, UTF tag, UTF office, UTF state))
			String order = in.readUTF();
			in.readShort();
			List<Map<String, Object>> members = new ArrayList<>();
			if (member) {
				members.add(role);
				Map<String, Object> other = otherRole();
				other.put("faof", "boss");
				members.add(other);
			}
			if ("grade".equals(order) || "flevel".equals(order)) {
				members.sort((a, b) -> number(b, "grade") - number(a, "grade"));
			}
			Packet reply = Wire.reply(p, 12, 3);
			reply.out().writeShort(members.size());
			reply.out().writeShort(16);
			reply.out().writeShort(members.size());
			for (Map<String, Object> m : members) {
				reply.out().writeInt((Integer) m.get("id"));
				reply.out().writeUTF((String) m.get("name"));
				reply.out().writeShort(number(m, "grade"));
				reply.out().writeUTF(String.valueOf(m.get("job")));
				reply.out().writeUTF((String) role.get("fana"));
				reply.out().writeUTF(named("cfat", String.valueOf(m.get("faof"))));
				reply.out().writeUTF("online");
			}
			out.add(reply);
			break;
		}
		case 0x0c07: { // leave the faction (or put a member out): int id (3079: the list again on its page)
			int id = in.readInt();
			if (id != roleId || !member) {
				out.add(World.message(p, -100, "Faction", id == OTHER ? OTHER_NAME + " leads the faction" : "You are in no faction"));
				break;
			}
			role.put("fana", "");
			role.put("faof", "");
			out.add(Wire.reply(p, 12, 7));
			out.add(changedAs(role, "fana", "faof"));
			break;
		}
		case 0x0c02: // disband: only its leader may
		case 0x0c04: // invite someone: only its leader may
			out.add(World.message(p, -100, "Faction", "boss".equals(role.get("faof")) ? "Bram is in another faction"
					: "Only the leader may do that"));
			break;
		case 0x0c0a: // go to the faction's station
			out.add(World.message(p, -100, "Faction", member ? role.get("fana") + " has no station yet"
					: "You are in no faction"));
			break;
		case 0x0e10: { // the rewards waiting (3600: short n, n x (int id, UTF name, UTF text, byte type))
			Packet reply = Wire.reply(p, 14, 16);
			reply.out().writeShort(hero.rewards.size());
			for (int id : hero.rewards) {
				reply.out().writeInt(id);
				reply.out().writeUTF("Welcome gift");
				reply.out().writeUTF("Two herbs for a new adventurer");
				reply.out().writeByte(0);
			}
			out.add(reply);
			break;
		}
		case 0x0e11: { // take a reward: int id, UTF code (3601: the client asks for the list again)
			int id = in.readInt();
			in.readUTF();
			if (!hero.rewards.remove((Integer) id)) {
				out.add(World.message(p, -100, "Rewards", "That reward was taken"));
				break;
			}
			put(hero.bag, "prop", HERB, 2);
			out.add(Wire.reply(p, 14, 17));
			out.add(bagPage(hero));
			break;
		}
		case 0x1101: { // achievements: int offset (4353: int total, short per page, short n, ache records)
			in.readInt();
			Map<String, Object> first = new HashMap<>();
			first.put("id", ACHIEVEMENT);
			first.put("name", "First steps");
			first.put("desc", "Enter the Meadow");
			first.put("finh", 100);
			first.put("bree", hero.achievementTaken ? 0 : 1);
			Map<String, Object> herbs = new HashMap<>();
			herbs.put("id", ACHIEVEMENT + 1);
			herbs.put("name", "Herbalist");
			herbs.put("desc", "Carry ten herbs");
			herbs.put("finh", Math.min(100, count(hero.bag, HERB) * 10));
			herbs.put("bree", 0);
			Packet reply = Wire.reply(p, 17, 1);
			reply.out().writeInt(2);
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(2);
			ClientData.writeRecord(reply.out(), "ache", first);
			ClientData.writeRecord(reply.out(), "ache", herbs);
			out.add(reply);
			break;
		}
		case 0x1102: { // take an achievement's reward: int id (4354: the list again)
			int id = in.readInt();
			if (id != ACHIEVEMENT || hero.achievementTaken) {
				out.add(World.message(p, -100, "Achievements", "Nothing to take yet"));
				break;
			}
			hero.achievementTaken = true;
			put(hero.bag, "prop", HERB, 1);
			out.add(Wire.reply(p, 17, 2));
			out.add(bagPage(hero));
			break;
		}
		case 0x1107: { // an achievement's reward (4359: UTF title, short n, itmz records)
			int id = in.readInt();
			Packet reply = Wire.reply(p, 17, 7);
			reply.out().writeUTF(id == ACHIEVEMENT ? "Newcomer" : "Herb friend");
			reply.out().writeShort(1);
			Map<String, Object> slot = new HashMap<>();
			slot.put("cate", "prop");
			slot.put("id", HERB);
			slot.put("num", id == ACHIEVEMENT ? 1 : 3);
			ClientData.writeRecord(reply.out(), "itmz", slot);
			out.add(reply);
			break;
		}
		case 0x1104: { // titles: int offset (4356: int total, short per page, short n, rtit records)
			in.readInt();
			Packet reply = Wire.reply(p, 17, 4);
			reply.out().writeInt(1);
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(1);
			Map<String, Object> title = new HashMap<>();
			title.put("id", TITLE);
			title.put("name", "Newcomer");
			title.put("desc", "New to the Meadow");
			title.put("cnuse", hero.titleInUse == TITLE ? 1 : 0);
			ClientData.writeRecord(reply.out(), "rtit", title);
			out.add(reply);
			break;
		}
		case 0x1105: // use a title (4357) or (6 -> 4358) stop using it: int id; the list again
		case 0x1106: {
			int id = in.readInt();
			hero.titleInUse = p.minor == 5 && id == TITLE ? TITLE : 0;
			out.add(Wire.reply(p, 17, p.minor));
			break;
		}
		case 0x1401: { // a recharge channel's cards (5121: short n, n x (short id, short face value, short gold, UTF name))
			String channel = in.readUTF();
			Packet reply = Wire.reply(p, 20, 1);
			reply.out().writeShort(2);
			for (int i = 1; i <= 2; i++) {
				reply.out().writeShort(i);
				reply.out().writeShort(i * 10);
				reply.out().writeShort(i * 10);
				reply.out().writeUTF(channel + " " + i * 10);
			}
			out.add(reply);
			break;
		}
		case 0x1402: // pay with a card: channel, card, face value, number, password -> not paid, nothing granted
			out.add(World.message(p, -100, "Recharge", World.UNPAID));
			break;
		case 0x1403: { // the points balance (5123: int points): none
			Packet reply = Wire.reply(p, 20, 3);
			reply.out().writeInt(0);
			out.add(reply);
			break;
		}
		case 0x1404: { // the recharge records (5124: short n): none
			Packet reply = Wire.reply(p, 20, 4);
			reply.out().writeShort(0);
			out.add(reply);
			break;
		}
		default:
			return false;
		}
		return true;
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
		case 2: { // send: to, text, 6 amounts (gold, silver, copper sent; the same asked for), short n, n x (short
			// index, UTF cate, int id, short num) (2818); to oneself it arrives at once, to Bram it leaves the bag, the game
			// master (System -> Call GM) answers it by letter
			String to = in.readUTF();
			String text = in.readUTF();
			int[] money = new int[6];
			for (int i = 0; i < 6; i++) {
				money[i] = in.readInt();
			}
			boolean self = to.equals(role.get("name"));
			boolean gm = "GM".equals(to);
			if (!self && !gm && !OTHER_NAME.equals(to)) {
				out.add(World.message(p, -100, "Mail", "No player is named " + to));
				break;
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
			if (self) {
				Map<String, Object> mail = mail(hero, (String) role.get("name"), "Note", text, false);
				String[] kinds = { "gold", "slver", "coper", "fgld", "fslv", "fcoe" };
				for (int i = 0; i < 6; i++) {
					mail.put(kinds[i], money[i]);
				}
				mail.put("frid", role.get("id"));
				mail.put("attach", attach);
				attach(mail);
				hero.mails.add(mail);
				out.add(alert(hero));
			}
			if (gm) {
				hero.mails.add(mail(hero, "GM", "Re: your letter", "The GM has read your letter: " + text, false));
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

	// ---- the world's places and people: NPC talk (14), the world map, portals' neighbours and level up (3), fly
	// (18), the pet book (19); the gather point, the other player, pets, tasks and effects they rest on

	/** A pet by the client's pet definition; it rests (not in fights). */
	private static Map<String, Object> pet(int id, String name) {
		Map<String, Object> pet = new HashMap<>();
		pet.put("id", id);
		pet.put("name", name);
		pet.put("amt", "mnst1.anmt"); // its sprite on the map when out (MonsterCharacter)
		pet.put("state", "rest");
		pet.put("grade", 1);
		pet.put("happy", 80);
		pet.put("hp", 20);
		pet.put("maxhp", 20);
		pet.put("mp", 10);
		pet.put("maxmp", 10);
		pet.put("miatt", 3);
		pet.put("def", 2);
		pet.put("mxexp", 20);
		return pet;
	}

	/**
	 * A task the role holds ("get": taken): its goal (dst: num of what, none done yet), its reward (experience, money
	 * and two herbs given: awd) and the Elder, who gives it, to fly to (fyfg: his id, map and the tile beside him, where
	 * World's 8/6 and 18/4 put the role).
	 */
	private static Map<String, Object> task(int id, String name, String desc, String type, int goal, String what, int num) {
		Map<String, Object> task = new HashMap<>();
		task.put("id", id);
		task.put("name", name);
		task.put("state", "get");
		task.put("desc", desc);
		Map<String, Object> dst = new HashMap<>();
		dst.put("id", goal);
		dst.put("name", what);
		dst.put("type", type);
		dst.put("num", num);
		task.put("dsts", Arrays.asList(dst));
		Map<String, Object> awd = new HashMap<>();
		awd.put("id", HERB);
		awd.put("name", "Herb");
		awd.put("type", "prop");
		awd.put("icon", "sk_2");
		awd.put("num", 2);
		awd.put("awsty", "award");
		awd.put("awid", HERB);
		task.put("awds", Arrays.asList(awd));
		task.put("exp", 20);
		task.put("money", 10);
		Map<String, Object> fly = new HashMap<>();
		fly.put("id", NPC);
		fly.put("name", "Elder");
		fly.put("mapn", "Meadow");
		fly.put("mapx", 2);
		fly.put("mapy", 6);
		task.put("flys", Arrays.asList(fly));
		return task;
	}

	private static boolean holds(Hero hero, int task) {
		for (Map<String, Object> held : hero.tasks) {
			if ((Integer) held.get("id") == task) {
				return true;
			}
		}
		return false;
	}

	/** The other player, Bram (srle record), standing on the meadow, as the team and faction lists know him too. */
	private static Map<String, Object> otherRole() {
		Map<String, Object> other = new HashMap<>();
		other.put("id", OTHER);
		other.put("name", OTHER_NAME);
		other.put("job", "1");
		other.put("grade", 3);
		other.put("hp", 120);
		other.put("maxhp", 120);
		other.put("mp", 50);
		other.put("maxmp", 50);
		other.put("miatt", 12);
		other.put("def", 8);
		return other;
	}

	/** 3/-7: the meadow's gather point, a herb patch (mskl). */
	Packet gatherPoints() throws IOException {
		Map<String, Object> patch = new HashMap<>();
		patch.put("id", HERB_PATCH);
		patch.put("name", "Herb patch");
		patch.put("amt", "npc_npc.anmt");
		patch.put("mapx", 1);
		patch.put("mapy", 2);
		patch.put("skil", "\u91c7\u836f");
		patch.put("oput", "Herb");
		patch.put("mstr", 0);
		patch.put("desc", "Herbs grow here.");
		Packet p = Wire.push(3, -7);
		p.out().writeShort(1);
		ClientData.writeRecord(p.out(), "mskl", patch);
		return p;
	}

	/** 3/-14: the players on the map besides the role: one group, the other player (srle, then x, y in pixels). */
	Packet otherPlayers() throws IOException {
		Packet p = Wire.push(3, -14);
		p.out().writeByte(1);
		p.out().writeByte(1);
		ClientData.writeRecord(p.out(), "srle", otherRole());
		p.out().writeShort((0 << 4) + 8);
		p.out().writeShort((5 << 4) + 8);
		return p;
	}

	/**
	 * 3/-16: where the players' groups stand (int, byte n, n ids, byte points, x, y each, byte): shows them; the role's
	 * own group (alone) is its team, which shows its pet out beside it (MapCanvas.arrangeTeam, attachPet).
	 */
	Packet playerGroups(Map<String, Object> role) throws IOException {
		Packet p = Wire.push(3, -16);
		p.out().writeByte(2);
		p.out().writeInt(0);
		p.out().writeByte(1);
		p.out().writeInt((Integer) role.get("id"));
		p.out().writeByte(0);
		p.out().writeByte(0);
		p.out().writeInt(0);
		p.out().writeByte(1);
		p.out().writeInt(OTHER);
		p.out().writeByte(1);
		p.out().writeShort((0 << 4) + 8);
		p.out().writeShort((5 << 4) + 8);
		p.out().writeByte(0);
		return p;
	}

	/** 2/-12 (MenuController 500): the role's effects (one a worn item; resting when unhurt), then its pets'. */
	private static Packet effects(Packet p, Map<String, Object> role, Hero hero) throws IOException {
		List<String[]> mine = new ArrayList<>();
		for (int id : hero.worn.values()) {
			mine.add(new String[] { (String) item("equp", id).get("name"), "+2", "miatt" });
		}
		if (number(role, "hp") >= number(role, "maxhp")) {
			mine.add(new String[] { "Rested", "hp " + number(role, "hp"), "hp" });
		}
		List<String[]> pets = new ArrayList<>();
		for (Map<String, Object> pet : hero.pets) {
			pets.add(new String[] { (String) pet.get("name"), "happy " + number(pet, "happy"), "happy" });
		}
		for (List<String[]> list : Arrays.asList(mine, pets)) {
			p.out().writeShort(list.size());
			for (int i = 0; i < list.size(); i++) {
				p.out().writeInt(i + 1);
				p.out().writeUTF(list.get(i)[0]);
				p.out().writeUTF(list.get(i)[1]);
				p.out().writeUTF("");
				p.out().writeUTF(list.get(i)[0] + ": " + list.get(i)[1]);
				p.out().writeUTF(list.get(i)[2]);
			}
		}
		return p;
	}

	private void places(Packet p, DataInputStream in, Map<String, Object> role, Hero hero, List<Packet> out)
			throws IOException {
		switch (p.group()) {
		case 0x0E01: { // 14/1 talk to an NPC: int id (3585: words, byte 1 + the task offered, or byte 0)
			int npc = in.readInt();
			if (npc != NPC) {
				out.add(World.message(p, -100, "Talk", "No one answers"));
				break;
			}
			boolean offers = !holds(hero, ELDER_TASK);
			Packet reply = Wire.reply(p, 14, 1);
			reply.out().writeUTF(offers ? "Herbs grow in the patch by the wall." : "Safe travels, " + role.get("name") + ".");
			reply.out().writeByte(offers ? 1 : 0);
			if (offers) {
				ClientData.writeRecord(reply.out(), "task", elderTask());
			}
			out.add(reply);
			break;
		}
		case 0x0E02: { // 14/2 accept: int task id (3586: the task as held)
			int id = in.readInt();
			if (id != ELDER_TASK || holds(hero, id)) {
				out.add(World.message(p, -100, "Task", "Nothing to accept"));
				break;
			}
			hero.tasks.add(elderTask());
			Packet reply = Wire.reply(p, 14, 2);
			ClientData.writeRecord(reply.out(), "task", elderTask());
			out.add(reply);
			break;
		}
		case 0x0E03: { // 14/3 the mall's goods (3587: short n, n x (UTF cate, int id, int price))
			Packet reply = Wire.reply(p, 14, 3);
			reply.out().writeShort(MALL.length);
			for (int[] good : MALL) {
				reply.out().writeUTF(good[0] == SWORD ? "equp" : "prop");
				reply.out().writeInt(good[0]);
				reply.out().writeInt(good[1]);
			}
			out.add(reply);
			break;
		}
		case 0x0E04: { // 14/4 buy a good of the mall: UTF cate, int id -> its price taken (2/-5), the bag page (7/3)
			in.readUTF();
			int id = in.readInt();
			int[] good = Arrays.stream(MALL).filter(g -> g[0] == id).findFirst().orElse(null);
			Slot slot = good == null ? null : new Slot(id == SWORD ? "equp" : "prop", id, 1);
			if (slot == null || number(role, "coper") < good[1] || !room(hero.bag, slot)) {
				out.add(World.message(p, -100, "Mall", slot == null ? "Not for sale" : number(role, "coper") < good[1]
						? "Not enough copper: " + good[1] + " needed" : "The bag is full"));
				break;
			}
			role.put("coper", number(role, "coper") - good[1]);
			put(hero.bag, slot.cate, id, 1);
			Packet paid = Wire.push(2, -5);
			paid.out().writeUTF("coper");
			paid.out().writeInt(good[1]);
			out.add(paid);
			out.add(bagPage(hero));
			out.add(World.message(p, -100, "Mall", "Bought: " + item(slot.cate, id).get("name")));
			break;
		}
		case 0x0304: { // 3/4 the world map: byte mode (1: + world) (772: world, short maps, int selected, mmap records,
			// short roads, the two map ids of each)
			Packet reply = Wire.reply(p, 3, 4);
			reply.out().writeUTF("rejie");
			reply.out().writeShort(2);
			reply.out().writeInt(number(role, "cmpid"));
			for (int id = World.MEADOW; id <= World.GLADE; id++) {
				Map<String, Object> map = new HashMap<>();
				map.put("id", id);
				map.put("name", id == World.MEADOW ? "Meadow" : "Glade");
				map.put("mapx", id == World.MEADOW ? -60 : 60);
				map.put("mapy", 0);
				map.put("minl", id == World.MEADOW ? 1 : 2);
				map.put("maxl", 10);
				map.put("open", 1);
				map.put("mico", "mic_1.cpng");
				ClientData.writeRecord(reply.out(), "mmap", map);
			}
			reply.out().writeShort(1); // one road: the meadow's gate to the glade
			reply.out().writeInt(World.MEADOW);
			reply.out().writeInt(World.GLADE);
			out.add(reply);
			break;
		}
		case 0x0305: { // 3/5 a map's details: int map (773: the text)
			int id = in.readInt();
			Packet reply = Wire.reply(p, 3, 5);
			reply.out().writeUTF(id == World.MEADOW ? "Meadow: the Elder, the Keeper, a Slime and a herb patch."
					: "Glade: a pond behind the meadow's gate.");
			out.add(reply);
			break;
		}
		case 0x0309: { // 3/9 level up: a full experience bar makes the next grade (2/-2 grade, exp, its top, hit points)
			int exp = number(role, "exp");
			int top = number(role, "mxexp");
			if (exp < top) {
				out.add(World.message(p, -100, "Level up", "Experience " + exp + "/" + top + ": not yet"));
				break;
			}
			role.put("grade", number(role, "grade") + 1);
			role.put("exp", exp - top);
			role.put("mxexp", top * 2);
			role.put("maxhp", number(role, "maxhp") + 10);
			role.put("hp", number(role, "maxhp"));
			out.add(Wire.reply(p, 3, 9));
			Packet grade = Wire.push(2, -2);
			grade.out().writeInt(1);
			grade.out().writeUTF("grade");
			grade.out().writeShort(number(role, "grade"));
			out.add(grade);
			out.add(changed(role, "exp", "mxexp", "maxhp", "hp"));
			break;
		}
		case 0x030A: { // 3/10 where the role is (no answer): int map, byte n, n x (short, short), tile column, row
			in.readInt();
			int n = in.readByte();
			in.skipBytes(n * 4);
			role.put("tx", (int) in.readShort());
			role.put("ty", (int) in.readShort());
			break;
		}
		case 0x1201: // 18/1 the fly page's places (4609: short n, n x (int map or -1 empty, UTF name, short column, short row))
			out.add(flyPlaces(Wire.reply(p, 18, 1), hero));
			break;
		case 0x1203: { // 18/3 byte place, byte 0 save here / 1 delete -> the places again (4609)
			int index = in.readByte();
			int mode = in.readByte();
			if (index >= 0 && index < hero.places.length) {
				hero.places[index] = mode == 0 ? new int[] { number(role, "cmpid"), number(role, "tx"), number(role, "ty") }
						: null;
			}
			out.add(flyPlaces(Wire.reply(p, 18, 1), hero));
			break;
		}
		case 0x1202: // 18/2 open another place: there are only three
			out.add(World.message(p, -100, "Fly", "All three places are open"));
			break;
		case 0x1301: { // 19/1 the pet book: short offset (4865: total, per page, n, n x (byte 1 known: id, name, int
			// owned; 0 not yet met))
			in.readShort();
			Packet reply = Wire.reply(p, 19, 1);
			reply.out().writeShort(2);
			reply.out().writeShort(PAGE_SIZE);
			reply.out().writeShort(2);
			for (String kind : new String[] { "Puff", "Slime" }) {
				int owned = 0;
				for (Map<String, Object> pet : hero.pets) {
					owned += kind.equals(pet.get("name")) ? 1 : 0;
				}
				reply.out().writeByte(owned > 0 ? 1 : 0);
				if (owned > 0) {
					reply.out().writeInt(kind.equals("Puff") ? PUFF : MONSTER);
					reply.out().writeUTF(kind);
					reply.out().writeInt(owned);
				}
			}
			out.add(reply);
			break;
		}
		case 0x1302: { // 19/2 a pet of the book: int id (4866: the pett record)
			int id = in.readInt();
			Map<String, Object> pet = pet(id, id == PUFF ? "Puff" : "Slime");
			pet.put("gmap", id == PUFF ? "Meadow (given)" : "Meadow");
			pet.put("desc", id == PUFF ? "A fluffy friend." : "Caught with a net once weakened.");
			Packet reply = Wire.reply(p, 19, 2);
			ClientData.writeRecord(reply.out(), "pett", pet);
			out.add(reply);
			break;
		}
		default:
			break;
		}
	}

	private static Map<String, Object> elderTask() {
		return task(ELDER_TASK, "Herbs for the Elder", "Gather herbs at the patch by the wall.", "prop", HERB, "Herb", 3);
	}

	private static Packet flyPlaces(Packet p, Hero hero) throws IOException {
		p.out().writeShort(hero.places.length);
		for (int[] place : hero.places) {
			p.out().writeInt(place == null ? -1 : place[0]);
			p.out().writeUTF(place == null ? "(empty)" : place[0] == World.MEADOW ? "Meadow" : "Glade");
			p.out().writeShort(place == null ? 0 : place[1]);
			p.out().writeShort(place == null ? 0 : place[2]);
		}
		return p;
	}

	// ---- pets (MenuActionHandler): 13/1 int pet goes out to fight, the one out before rests; each changed pet's state
	// (3329: int pet, int n, n x (UTF field, value)), the chosen one's as the answer

	private void pets(Packet p, DataInputStream in, Hero hero, List<Packet> out) throws IOException {
		if (p.minor != 1) {
			return;
		}
		int id = in.readInt();
		Map<String, Object> chosen = null;
		for (Map<String, Object> pet : hero.pets) {
			if ((Integer) pet.get("id") == id && chosen == null) {
				chosen = pet;
			} else if ("fight".equals(pet.get("state"))) {
				pet.put("state", "rest");
				out.add(petState(Wire.push(13, 1), pet));
			}
		}
		if (chosen == null) {
			out.add(World.message(p, -100, "Pets", "No such pet"));
			return;
		}
		chosen.put("state", "fight");
		out.add(petState(Wire.reply(p, 13, 1), chosen));
	}

	private static Packet petState(Packet p, Map<String, Object> pet) throws IOException {
		p.out().writeInt((Integer) pet.get("id"));
		p.out().writeInt(1);
		p.out().writeUTF("state");
		p.out().writeUTF((String) pet.get("state"));
		return p;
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
		case 12: { // a ranking: UTF list, short offset (4108: total, per page, n, (id, name, UTF job, int value))
			String list = in.readUTF();
			int offset = Math.max(0, in.readShort());
			Packet reply = Wire.reply(p, 16, 12);
			ranked(reply.out(), role, list, offset);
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
		case 3: // join Bram's team or (4) invite him: int id; he accepts (3/-4: the team, its leader first)
		case 4: {
			int id = in.readInt();
			if (id != OTHER) {
				out.add(World.message(p, -100, "Team", "No such player"));
				break;
			}
			hero.teamed = true;
			out.add(Wire.reply(p, 16, p.minor));
			out.add(teams(new Map[] { p.minor == 3 ? otherRole() : role, p.minor == 3 ? role : otherRole() }));
			break;
		}
		case 5: { // leave the team or put a member out: int id; each is alone again, Bram still on the map
			in.readInt();
			hero.teamed = false;
			out.add(Wire.reply(p, 16, 5));
			out.add(teams(new Map[] { role }, new Map[] { otherRole() }));
			break;
		}
		case 15: // become Bram's apprentice (or 16, his master): int id; he is below grade 40 and can teach no one
		case 16: {
			int id = in.readInt();
			boolean free = "\u65e0".equals(role.get("mast"));
			if (p.minor == 15 && id == OTHER && free) {
				role.put("mast", OTHER_NAME);
				out.add(changedAs(role, "mast"));
			}
			out.add(World.message(p, -100, "Master", p.minor == 15 && id == OTHER && free
					? OTHER_NAME + " is your master now" : "No master or apprentice can be taken"));
			break;
		}
		case 17: { // leave one's master: the marker "no master" again
			boolean had = !"\u65e0".equals(role.get("mast"));
			String master = String.valueOf(role.get("mast"));
			role.put("mast", "\u65e0");
			out.add(World.message(p, -100, "Master", had ? "You left " + master : "You have no master"));
			out.add(changedAs(role, "mast"));
			break;
		}
		case 27: // add a friend (4123) or (28 -> 4124) blacklist a player by name: UTF name; back to the map
		case 28: {
			String name = in.readUTF();
			if (!OTHER_NAME.equalsIgnoreCase(name)) {
				out.add(World.message(p, -100, "Friends", "No player is named " + name));
				break;
			}
			List<Integer> ids = p.minor == 27 ? hero.friends : hero.blacklist;
			if (!ids.contains(OTHER)) {
				ids.add(OTHER);
			}
			(p.minor == 27 ? hero.blacklist : hero.friends).remove((Integer) OTHER);
			out.add(Wire.reply(p, 16, p.minor));
			out.add(World.message(p, -100, "Friends", OTHER_NAME + (p.minor == 27 ? " is a friend" : " is blacklisted")));
			break;
		}
		case 29: { // the activities (4125: short n, n x (int id, UTF title, UTF who))
			Packet reply = Wire.reply(p, 16, 29);
			reply.out().writeShort(1);
			reply.out().writeInt(ACTIVITY);
			reply.out().writeUTF("Herb day");
			reply.out().writeUTF("Elder");
			out.add(reply);
			break;
		}
		case 30: { // an activity's text and choices (4126: int id, UTF text, short n, n x (UTF label, int value))
			int id = in.readInt();
			Packet reply = Wire.reply(p, 16, 30);
			reply.out().writeInt(id);
			reply.out().writeUTF("Herb day: bring the Elder three herbs and take a tonic home.");
			reply.out().writeShort(2);
			reply.out().writeUTF("Join");
			reply.out().writeInt(1);
			reply.out().writeUTF("Not now");
			reply.out().writeInt(0);
			out.add(reply);
			break;
		}
		case 31: { // an activity's choice: int id, int value; joining takes three herbs
			in.readInt();
			int choice = in.readInt();
			Slot herbs = find(hero.bag, HERB);
			boolean joined = choice == 1 && herbs != null && herbs.num >= 3;
			if (joined) {
				int index = Arrays.asList(hero.bag).indexOf(herbs);
				take(hero.bag, index, 3);
				out.add(removed(index, herbs, 3));
			}
			out.add(0, World.message(p, -100, "Herb day", choice != 1 ? "Maybe next time"
					: joined ? "The Elder thanks you for three herbs" : "Three herbs are needed"));
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 3/-4 the map's teams, all of them: the client keeps only the players listed (MenuController 764): byte n, n x
	 * (byte m, m srle records, byte 0 path points, byte 0).
	 */
	@SuppressWarnings("unchecked")
	private static Packet teams(Map[]... teams) throws IOException {
		Packet p = Wire.push(3, -4);
		p.out().writeByte(teams.length);
		for (Map[] members : teams) {
			p.out().writeByte(members.length);
			for (Map<String, Object> member : members) {
				ClientData.writeRecord(p.out(), "srle", member);
			}
			p.out().writeByte(0);
			p.out().writeByte(0);
		}
		return p;
	}

	/**
	 * A ranking page (4108): the role, Bram and the other players of the world by the list's value (grade, wealth,
	 * fights, play hours), highest first; the job column holds the job's name (the client's cglb table). The faction
	 * ranking lists the factions, with no job.
	 */
	private static void ranked(DataOutputStream out, Map<String, Object> role, String list, int offset) throws IOException {
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { role.get("id"), role.get("name"), number(role, "grade") });
		rows.add(new Object[] { OTHER, OTHER_NAME, 3 });
		for (int i = 0; i < RANKED.length; i++) {
			rows.add(new Object[] { OTHER + 1 + i, RANKED[i], 12 - i });
		}
		if ("fatlt".equals(list)) { // the factions: the role's, with Bram (12/3's members), by its members' grades
			int total = (Integer) rows.get(0)[2] + (Integer) rows.get(1)[2];
			rows.clear();
			if (!"".equals(role.getOrDefault("fana", ""))) {
				rows.add(new Object[] { 1, role.get("fana"), total });
			}
		}
		int factor = "monlt".equals(list) ? 120 : "pklt".equals(list) ? 7 : "lonlt".equals(list) ? 2 : 1;
		rows.sort((a, b) -> (Integer) b[2] - (Integer) a[2]);
		String job = "fatlt".equals(list) ? "" : named("cglb", String.valueOf(role.get("job")));
		out.writeShort(rows.size());
		out.writeShort(PAGE_SIZE);
		List<Object[]> page = rows.subList(Math.min(offset, rows.size()), Math.min(offset + PAGE_SIZE, rows.size()));
		out.writeShort(page.size());
		for (Object[] row : page) {
			out.writeInt((Integer) row[0]);
			out.writeUTF((String) row[1]);
			out.writeUTF(job);
			out.writeInt((Integer) row[2] * factor);
		}
	}

	/** A key's name from one of the client's name tables (cglb.cxml: jobs, cfat.cxml: faction ranks), else the key. */
	private static String named(String table, String key) {
		try {
			ClientData.Def names = ClientData.def(table);
			int row = names.names.indexOf(key);
			return row < 0 ? key : names.attrs.get(row).getOrDefault("name", key);
		} catch (IOException e) {
			return key;
		}
	}

	// ---- reputation (RoleManager 4355)

	/**
	 * 17/3 the reputation page at a short offset (4355: short total, short per page, short n, n x (UTF name, UTF state,
	 * int contribution, int points, int points of the next state)): the village's standing is the role's experience.
	 */
	private static void standing(Packet p, DataInputStream in, Map<String, Object> role, List<Packet> out)
			throws IOException {
		if (p.minor != 3) {
			return;
		}
		String[][] rows = { { "Village", number(role, "exp") >= 100 ? "Friendly" : "Neutral" } };
		int offset = Math.max(0, in.readShort());
		Packet reply = Wire.reply(p, 17, 3);
		reply.out().writeShort(rows.length);
		reply.out().writeShort(PAGE_SIZE);
		reply.out().writeShort(Math.max(0, Math.min(PAGE_SIZE, rows.length - offset)));
		for (int i = offset; i < rows.length && i < offset + PAGE_SIZE; i++) {
			reply.out().writeUTF(rows[i][0]);
			reply.out().writeUTF(rows[i][1]);
			reply.out().writeInt(number(role, "exp"));
			reply.out().writeInt(number(role, "exp"));
			reply.out().writeInt(number(role, "exp") >= 100 ? 1000 : 100);
		}
		out.add(reply);
	}
}
