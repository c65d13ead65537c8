/*
 * Handles task-related UI actions and server packets. handle(action, args) first treats gotask,
 * then dispatches on the current screen name (tifo, alst, tlst), returning false for most actions
 * it acts on and true otherwise. handle(packet) applies task updates by group code and returns
 * true only for the six codes it knows. Requests go out through one shared packet channel, and
 * taskId keeps the id from the last route packet until a removal finds that task gone.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class TaskHandler
  implements FrameHandler, PacketHandler
{
  public static final TaskHandler INSTANCE = new TaskHandler();

  /**
   * Read once at class initialization, so later changes to MainMIDlet.gameTab do not reach this
   * field.
   */
  private static PacketChannel sender = MainMIDlet.gameTab;
  /**
   * -1 means none; group 750 sets it and group 2051 resets it when that task no longer exists.
   */
  public static int taskId = -1;

  /**
   * Maps a choice type to a packet group and code and sends the id, some types with a trailing
   * byte 1; unknown types send nothing.
   */
  public static void sendChoice(String type, int id)
  {
    if ("equp".equals(type))
      sender.newPacket((byte)4, (byte)3).writeInt(id).writeByte((byte)1).send();
    else if ("prop".equals(type))
      sender.newPacket((byte)5, (byte)2).writeInt(id).send();
    else if ("skil".equals(type))
      sender.newPacket((byte)6, (byte)2).writeInt(id).send();
    else if ("pet".equals(type))
      sender.newPacket((byte)13, (byte)8).writeInt(id).writeByte((byte)1).send();
    else if ("fmla".equals(type))
      sender.newPacket((byte)6, (byte)8).writeInt(id).send();
    else if ("stone".equals(type))
      sender.newPacket((byte)5, (byte)4).writeInt(id).send();
  }

  @Override
  public final void activate()
  {
  }

  @Override
  public final boolean handle(Object action, Object[] args)
  {
    // Returns true even after handling. Only the tlst target opens the task list; other targets
    // just stop the character.
    if ("gotask".equals(action))
    {
      SkillScreen.instance.getCharacter().stopMoving();
      String target = (String)args[0];
      if ("tlst".equals(target))
      {
        SkillScreen.instance.getCharacter().stopMoving();
        MapCanvas.getCamera().setPlayer(null);
        RootScreen taskPage = MainMIDlet.loadCachedPage(target, SkillScreen.instance);
        taskPage.show();
        // The option dialog is built only when the page has none, and attached only outside net
        // modes 4 and 5.
        if (taskPage.getSelectedItem() == null)
        {
          Dialog optionDialog = MainMIDlet.loadForm("optn", MainMIDlet.buildOptionList("tlst"), false);
          if ((!MainMIDlet.isNetMode4()) && (!MainMIDlet.isNetMode5()))
            taskPage.setSelectedItem(optionDialog);
        }
        // Resets the focus owner of the tl panel when the page has one.
        Component taskList = (CardPanel)taskPage.findByName("tl");
        if (taskList != null)
          taskList.getFocusOwner().reset();
        if (SkillScreen.instance.loadTaskList().getHead() == null)
          MainMIDlet.showMessage(GameContext.getMessage("TASK_NO_TASK"));
      }
      return true;
    }
    // Every other action depends on the current screen; unknown screens and actions return true.
    String pageName = GameContext.getCurrentScreen().getName();
    if ("tifo".equals(pageName))
    {
      if ("chos".equals(action))
      {
        // args[0] holds the id as text and args[1] the choice type; a non-numeric id throws
        // NumberFormatException to the caller.
        int id = Integer.parseInt((String)args[0]);
        sendChoice((String)args[1], id);
        return false;
      }
      if ("fls".equals(action))
      {
        // Sends the id and two coordinates, then posts !back to leave the page.
        MenuController.sendIntShorts(Integer.parseInt((String)args[0]), Short.parseShort((String)args[1]), Short.parseShort((String)args[2]));
        GameContext.post(new FunctionCall("!back"));
        return false;
      }
      return true;
    }
    if ("alst".equals(pageName))
    {
      if ("tfly".equals(action))
      {
        // Builds a one-entry option list whose entry triggers mrfly, shown through the optn form.
        DataNode options = new DataNode();
        options.addWatcher("opts", MainMIDlet.makeNamedOption("飞行", "mrfly"));
        MainMIDlet.loadForm("optn", options, true);
        return false;
      }
      if ("mrfly".equals(action))
      {
        // The focused entry's data comes from group 2053, which stores nid, posx and posy; posx
        // and posy were read as shorts, so the casts lose nothing. With no data, nothing is sent.
        DataNode destination = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
        if (destination == null)
          return false;
        MenuController.sendIntShorts(destination.getInt("nid"), (short)destination.getInt("posx"), (short)destination.getInt("posy"));
        GameContext.post(new FunctionCall("!back"));
        return false;
      }
      return true;
    }
    if ("tlst".equals(pageName))
    {
      // Every task-list action identifies the task by the focused component's name parsed as an
      // int.
      Component selected = GameContext.getCurrentScreen().getFocusOwner().getFocus();
      if ("delete".equals(action))
      {
        // Reached from the confirmation opened by del, whose second button sends delete.
        sender.newPacket((byte)8, (byte)3).writeInt(Integer.parseInt(selected.getName())).send();
        return false;
      }
      if (MainMIDlet.isLargeScreen())
      {
        if ("focus".equals(action))
        {
          // Copies the five detail fields into the screen values; group 2051 blanks the same five.
          TaskDetail task = SkillScreen.instance.findTaskById(Integer.parseInt(selected.getName()));
          SkillScreen.instance.setValue("mesn", task.getValue("mesn"));
          SkillScreen.instance.setValue("desc", task.getValue("desc"));
          SkillScreen.instance.setValue("mesd", task.getValue("mesd"));
          SkillScreen.instance.setValue("fixa", task.getValue("fixa"));
          SkillScreen.instance.setValue("tfly", task.getValue("tfly"));
          return false;
        }
        if ("chos".equals(action))
        {
          int id = Integer.parseInt((String)args[0]);
          sendChoice((String)args[1], id);
          return false;
        }
        if ("fls".equals(action))
        {
          // Coordinates are parsed as shorts here, so values up to 32767 are accepted.
          MenuController.sendIntShorts(Integer.parseInt((String)args[0]), Short.parseShort((String)args[1]), Short.parseShort((String)args[2]));
          // Unlike the tifo page, this goes to !risk rather than posting !back.
          MenuController.instance.handle("!risk", new String[0]);
          return false;
        }
      }
      if ("mfind".equals(action))
      {
        sender.newPacket((byte)8, (byte)7).writeInt(Integer.parseInt(selected.getName())).send();
        return false;
      }
      // Both fly actions send the same request; the menu action decides which of them is enabled.
      if (("flyd".equals(action)) || ("flyp".equals(action)))
      {
        sender.newPacket((byte)8, (byte)6).writeInt(Integer.parseInt(selected.getName())).send();
        return false;
      }
      if ("menu".equals(action))
      {
        Component focused = GameContext.getCurrentScreen().getFocusOwner().getFocus();
        // No focused item means an empty list; a missing context, or a task with done set, leaves
        // the menu closed.
        if (focused == null)
        {
          MainMIDlet.showMessage(GameContext.getMessage("TASK_NO_TASK"));
          return false;
        }
        DataNode focusedData = focused.getContext();
        if (focusedData == null)
          return false;
        TaskDetail task = (TaskDetail)focusedData;
        if (task.done)
          return false;
        Dialog menu = GameContext.getCurrentScreen().getSelectedItem();
        // The option dialog is created once and cached on the screen, so later menus reuse it and
        // set its flags again.
        if (menu == null)
        {
          menu = (Dialog)MainMIDlet.loadPage("optn.bxml", MainMIDlet.buildOptionList("tlst"));
          GameContext.getCurrentScreen().setSelectedItem(menu);
        }
        LinkedNodeList options = menu.getContext().getAttribute("opts");
        String state = task.getStringField("state");
        boolean canFly;

        if (((LinkedNodeList)task.getValue("flys")).getHead() == null)
        {
          canFly = false;
        }
        else
        {
          canFly = true;
        }
        // enable or disable each menu option according to the task state
        for (ListNode node = options.getHead(); node != null; node = node.getNext())
        {
          DataNode option = (DataNode)node;
          String optionAction = option.getValue("action").toString();
          if ("flyd".equals(optionAction))
            if (("get".equals(state)) && (canFly))
              option.setFlag("value", true);
            else
              option.setFlag("value", false);
          else if ("flyp".equals(optionAction))
            if (("fin".equals(state)) && (canFly))
              option.setFlag("value", true);
            else
              option.setFlag("value", false);
          else if (MainMIDlet.isLargeScreen())
            if (("del".equals(optionAction)) || ("tspf".equals(optionAction)) || ("mfind".equals(optionAction)))
              option.setFlag("value", true);
            else
              option.setFlag("value", false);
          else
            option.setFlag("value", true);
        }
        GameContext.getDisplay().showPopup(menu);
        return false;
      }
      if ("msg".equals(action))
      {
        // Opens the tifo detail page bound to the task, where chos and fls are handled.
        MainMIDlet.loadCachedPage("tifo", SkillScreen.instance.findTaskById(Integer.parseInt(selected.getName()))).show();
        return false;
      }
      if ("del".equals(action))
      {
        // Asks for confirmation; the buttons map to close and delete.
        MainMIDlet.showMessageDialog(GameContext.formatString("TASK_DEL", new String[] { SkillScreen.instance.findTaskById(Integer.parseInt(selected.getName())).getName() }), new String[] { "返回", "确定" }, new String[] { "close", "delete" });
        return false;
      }
      if ("tspf".equals(action))
      {
        MainMIDlet.showMessage(GameContext.getMessage("TASK_FLY_RULE"));
        return false;
      }
      return true;
    }
    return true;
  }

  @Override
  public final boolean handle(Packet packet)
  {
    switch (packet.getGroupCode())
    {
    // Route packet: task id, map count, each map's id and name, then x and y bytes. With maps, the
    // camera highlights a path to each name and the position goes into a fresh mapRef; with none,
    // highlights load from x and y directly.
    case 750:
    {
      taskId = packet.readInt();
      byte mapCount = packet.readByte();
      if (mapCount > 0)
        MapCanvas.mapRef = new DataNode();
      for (int i = 0; i < mapCount; i++)
      {
        DataNode map = new DataNode();
        int mapId = packet.readInt();
        String mapName = packet.readString();
        map.setInt("id", mapId);
        map.setValue("name", mapName);
        MapCanvas.getCamera().highlightPathTo(mapName);
        MapCanvas.mapRef.addWatcher("map", map);
      }
      byte x = packet.readByte();
      byte y = packet.readByte();
      MapCanvas.getCamera().setCursor(MainMIDlet.getResource(false, "ui_ball.cpng").getImageObject());
      if (mapCount == 0)
      {
        MapCanvas.getCamera().loadHighlights(x, y);
      }
      else
      {
        MapCanvas.mapRef.setInt("x", x);
        MapCanvas.mapRef.setInt("y", y);
      }
      return true;
    }
    case 2046:
    {
      // Progress update: sets fnum on the first dsts entry matching both target id and type. All
      // fields are read before the lookup, so an unknown task still uses up the packet.
      int id = packet.readInt();
      String type = packet.readString();
      int targetId = packet.readInt();
      int count = packet.readInt();
      TaskDetail task = SkillScreen.instance.findTaskById(id);
      if (task != null)
      {
        for (ListNode node = ((LinkedNodeList)task.getValue("dsts")).getHead(); node != null; node = node.getNext())
        {
          GameModule target = (GameModule)node;
          if ((target.getId() == targetId) && (target.getStringField("type").equals(type)))
          {
            target.setIntValue("fnum", count);
            break;
          }
        }
      }
      return true;
    }
    case 2047:
    {
      // State change: over removes the task; fin inserts a copy relative to the list's current
      // head and removes the original; other states only update state.
      int id = packet.readInt();
      String state = packet.readString();
      GameModule task = SkillScreen.instance.findTaskById(id);
      if (task != null)
      {
        task.setStringValue("state", state);
        if ("over".equals(state))
        {
          SkillScreen.instance.removeTaskById(id);
        }
        else if ("fin".equals(state))
        {
          GameModule finished = new TaskDetail();
          finished.copyFrom(task);
          SkillScreen.instance.addBinding("itask", finished, (TaskDetail)SkillScreen.instance.loadTaskList().getHead(), false);
          SkillScreen.instance.removeWatcher("itask", task);
        }
      }
      return true;
    }
    case 2051:
    {
      int id = packet.readInt();
      packet.readString();
      if (MainMIDlet.isLargeScreen())
      {
        // Large screens show details on the current screen, so the five fields filled by focus are
        // blanked.
        DataNode details = GameContext.getCurrentScreen().getContext();
        details.setValue("mesn", "");
        details.setValue("desc", "");
        details.setValue("fixa", "");
        details.setValue("mesd", "");
        details.setValue("tfly", "");
      }
      SkillScreen.instance.removeTaskById(id);
      SkillScreen.instance.refreshField("itask");
      // Clears the map highlight once the tracked task is gone.
      if ((taskId > 0) && (SkillScreen.instance.findTaskById(taskId) == null))
      {
        taskId = -1;
        MapCanvas.getCamera().clearHighlight();
      }
      return true;
    }
    case 2053:
    {
      // Builds the alst list with names numbered from 1, so names A and B become 1、A and 2、B.
      byte count = packet.readByte();
      DataNode tasks = new DataNode();
      for (int i = 1; i <= count; i++)
      {
        DataNode entry = new DataNode();
        String name = packet.readString();
        entry.setInt("nid", packet.readInt());
        entry.setInt("posx", packet.readShort());
        entry.setInt("posy", packet.readShort());
        entry.setValue("name", new StringBuffer().append(i).append("、").append(name).toString());
        tasks.addWatcher("atask", entry);
      }
      MainMIDlet.loadCachedPage("alst", tasks).show();
      return true;
    }
    case 2055:
      // Triggers the same !risk action used after fls on large task lists.
      MenuController.instance.handle("!risk", new String[0]);
      return true;
    default:
      return false;
    }
  }

  @Override
  public final boolean accepts(Packet packet)
  {
    return false;
  }
}
