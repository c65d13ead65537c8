/*
 * Runs step-by-step on-screen tutorials through a single shared instance. Each begin method queues
 * rows of target name, trigger events, tip text and key mask, then calls startSequence to
 * highlight the first target. highlightTarget finds the named widget on the display, makes it
 * flash, points the hand picture at it, shows the tip panel and passes the mask to the canvas.
 * handle(Object, Object[]) moves to the next row when an incoming event matches one of the current
 * row's triggers. reset takes the overlay down when a lookup fails or throws, and accepts wakes a
 * highlight that is waiting for a screen packet before a "but0" step.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

public final class TutorialGuide implements FrameHandler, PacketHandler {
  /**
   * Shared guide that the static begin methods fill and start; it is built at class load and left
   * idle with stepIndex -1.
   */
  public static TutorialGuide instance = new TutorialGuide();

  /**
   * Created on the first successful highlight and reused after that; reset detaches it but keeps
   * the object.
   */
  private Picture handPicture; // pointing hand
  /**
   * Built once alongside the hand picture; its text is replaced on every highlight.
   */
  private WrapText tipPanel; // tip panel
  /**
   * Each element is a String[4] built by addStep: target name, '|'-separated triggers, tip text
   * and the flash mask in decimal, e.g. 0x33 is stored as "51".
   */
  private Vector steps; // step data rows
  /**
   * Monitor shared by two methods: highlightTarget waits on it before the "but0" step, and accepts
   * notifies it on packet types -100 and -101.
   */
  private Object lock; // synchronized lock
  /**
   * Index of the active row in steps; -1 means no sequence is running, which hasStep reports.
   */
  private int stepIndex; // step index

  public TutorialGuide() {
    this.steps = new Vector();
    this.lock = new Object();
    this.stepIndex = -1;
  }

  /**
   * Prepare step data.
   * 
   * @param targetName
   *          track target component ID
   * @param triggerEvents
   *          trigger events separated by '|'
   * @param tipText
   *          tip text
   * @param flashType
   *          the mask of tracked flashing
   */
  private void addStep(String targetName, String triggerEvents, String tipText,
      int flashType) {
    // The mask is stored as text so every row fits one String array; startSequence and handle turn
    // it back into a number with Integer.parseInt.
    String[] byIndex = { targetName, triggerEvents, tipText,
        String.valueOf(flashType) };
    this.steps.addElement(byIndex);
  }

  /**
   * @param target
   *          track target component ID
   * @param tipText
   *          tip text
   * @param flashType
   *          the mask of tracked flashing
   * @return false means error or no target
   */
  private boolean highlightTarget(String target, String tipText, int flashType) {
    try {
      // Only the "but0" step blocks the calling thread, for up to 8000 ms or until accepts
      // notifies the lock; execution goes on either way, including after an interrupt.
      if ("but0".equals(target)) {
        // wait (at most 8s) until a screen packet arrives
        synchronized (lock) {
          try {
            lock.wait(8000);
          } catch (InterruptedException ex) {
            ex.printStackTrace();
          }
        }
      }
      // view2 is read as the widget highlighted last, so its flashing can be switched off before a
      // new one takes over.
      ViewStack window = GameContext.getDisplay();
      Component ui_lst = GameContext.getCanvas().getView2();
      // Looks the target up in the current form first and falls back to the whole screen; a widget that is found
      // but not shown counts as no target.
      Component ui = window.readFlash().findChildByName(target);
      if (ui == null) {
        ui = window.readFlash().findByName(target);
      }
      if (ui != null && !ui.isShown()) {
        ui = null;
      }
      // Same widget as before, so nothing is redone and the tip text is not updated; this also
      // returns true when both are null, and in that case reset is not called.
      if (ui_lst == ui) {
        return true;
      }
      if (ui_lst != null) {
        ui_lst.setProperty("flash", "0");
      }

      // The canvas gets the new widget and this step's mask; a null ui clears the view here, and
      // the else branch below then resets.
      GameContext.getCanvas().setView(ui);
      GameContext.getCanvas().setKeyMask(flashType);

      if (ui != null) {
        // The hand sprite is loaded only once, and a different animation resource is chosen when
        // isNetMode1 is true.
        if (this.handPicture == null) {
          this.handPicture = new Picture((byte) 0);
          AnimatedSprite hand = MainMIDlet.isNetMode1() ? (AnimatedSprite) MainMIDlet
              .getResource(true, "hand02.anmt")
              : (AnimatedSprite) MainMIDlet
                  .getResource(false, "hand.anmt");
          this.handPicture.setImage(hand);
          this.handPicture.setProperty("layout-data", "sld(none,-1,-1)");
        }
        // The tip panel's layout-data differs by isNetMode1; the panel is placed right away and
        // placed again after every relayout below.
        if (this.tipPanel == null) {
          this.tipPanel = new WrapText();
          this.tipPanel.setRichText(true);
          this.tipPanel.setStyleClass("tip");
          if (MainMIDlet.isNetMode1()) {
            this.tipPanel.setProperty("layout-data", "sld(none,.3,-1)");
          } else {
            this.tipPanel.setProperty("layout-data", "sld(none,.7,-1)");
          }
          this.tipPanel.setProperty("align", "center");
          // Centers the panel horizontally and puts its bottom edge at the window's bottom: x =
          // (window.getWidth() - panel.getWidth()) / 2, y = window.getHeight() - panel.getHeight(); e.g. 240 and 200 give x =
          // 20.
          window.placeAt(tipPanel, (window.getWidth() - tipPanel.getWidth()) / 2,
              window.getHeight() - tipPanel.getHeight());
        }

        // Both overlays follow the target widget, and flash is set to 3 on it; relayout runs
        // before the hand is placed because the hand position reads the target's absolute
        // coordinates.
        this.handPicture.setOwner(ui);
        this.tipPanel.setOwner(ui);
        this.tipPanel.setText(tipText);
        ui.setProperty("flash", "3");
        window.relayout();

        // Hand offsets from the target's absolute corner: a widget at (50,100) sized 40x20 gives
        // (55,90) when isNetMode1 is true and (50+30, 100-20+5) = (80,85) otherwise.
        if (MainMIDlet.isNetMode1()) {
          window.placeAt(handPicture, ui.getAbsoluteX() + 5, ui.getAbsoluteY() - 10);
        } else {
          window.placeAt(handPicture, ui.getAbsoluteX() + (ui.getWidth() - 10),
              ui.getAbsoluteY() - ui.getHeight() + 5);
        }
        // Re-centred after setText and relayout, since the panel's width and height can change
        // with the new tip.
        window.placeAt(tipPanel, (window.getWidth() - tipPanel.getWidth()) / 2,
            window.getHeight() - tipPanel.getHeight());

        return true;
      } else {
        // No visible target, so the overlay is cleared through reset and false is returned.
        reset();
        if (target != null) {
          new StringBuffer().append(
              "\u672a\u67e5\u8be2\u5230\u8ddf\u8e2a\u76ee\u6807\uff0c\u5f15\u5bfc\u6d41\u7a0b\u4e2d\u65ad ")
              .append(target).toString();
        }
      }
    } catch (Exception ex) {
      // Any exception during lookup or layout is logged and ends the tutorial the same way.
      Console.logError("setScreenTrackTarget", ex);
      reset();
    }
    return false;
  }

  /**
   * 恢复各项引导任务的状态
   */
  public static void restoreSavedStates() {
    // For each id in MenuActionHandler.triggerIds, the task id is dispatched again when
    // SkillScreen finds a task for it and that task's state field equals "get"; ids with no task
    // or another state are skipped.
    for (int i = 0; i < MenuActionHandler.triggerIds.length; ++i) {
      GameModule task = SkillScreen.instance
          .findTaskById(MenuActionHandler.triggerIds[i]);
      if (task != null && "get".equals(task.getStringField("state"))) {
        MenuActionHandler.dispatchStatEvent(task.getId());
      }
    }
  }

  /**
   * Key-driven equipment walkthrough of six rows. Rows are appended to steps, so the list must be
   * empty, as reset leaves it, for stepIndex 0 to land on this tutorial's first row.
   */
  public static void beginEquipTutorial() {
    instance.addStep("menu", "fstm",
        "\u8bf7\u70b9\u51fb\u5de6\u8f6f\u952e\u6253\u5f00\"\u83dc\u5355\"", 0x20);
    instance
        .addStep(
            "play",
            "goplay",
            "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u4e2a\u4eba\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165",
            0x33);
    instance
        .addStep(
            "reql",
            "gorequ",
            "\u8bf7\u5c06\u5149\u6807\u79fb\u52a8\u5230\"\u88c5\u5907\"\u83dc\u5355\u4e0a,\u7136\u540e\u70b9\u51fb\u8fdb\u5165",
            0x33);
    instance.addStep("0", "menu",
        "\u8bf7\u6309\u4e2d\u952e\u6253\u5f00\u88c5\u5907\u7684\"\u83dc\u5355\"",
        0x10);
    instance
        .addStep(
            "equp",
            "equp",
            "\u8bf7\u5c06\u5149\u6807\u79fb\u52a8\u5230\"\u88c5\u5907\"\u83dc\u5355\u4e0a,\u7136\u540e\u70b9\u51fb\u5b8c\u6210\u7a7f\u88c5\u5907\u7684\u64cd\u4f5c",
            0x13);

    instance
        .addStep(
            "!risk",
            "!risk",
            "\u606d\u559c\u7a7f\u4e0a\u88c5\u5907,\u60a8\u73b0\u5728\u53ef\u4ee5\u8fd4\u56de\u5927\u5730\u56fe",
            0x40);

    instance.startSequence();
  }

  /**
   * Same opening "menu" row as the other key tutorials, then rows for the pet list, a pet, its
   * menu item, and a closing row keyed to "!back".
   */
  public static void beginPetBattleTutorial() {
    instance.addStep("menu", "fstm",
        "\u8bf7\u70b9\u51fb\u5de6\u8f6f\u952e\u6253\u5f00\"\u83dc\u5355\"",
        0x20);
    instance
        .addStep(
            "pet",
            "gopets",
            "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u5ba0\u7269\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165",
            0x33);
    instance
        .addStep(
            "pe0",
            "menu",
            "\u8bf7\u9009\u62e9\u5ba0\u7269,\u7136\u540e\u70b9\u4e2d\u952e\u6253\u5f00\u83dc\u5355",
            0x10);
    instance
        .addStep(
            "figh",
            "figh",
            "\u8bf7\u5c06\u5149\u6807\u79fb\u52a8\u5230\"\u51fa\u6218\"\u83dc\u5355,\u7136\u540e\u786e\u5b9a\u5b8c\u6210\u5ba0\u7269\u51fa\u6218\u64cd\u4f5c",
            0x13);
    instance
        .addStep(
            "!back",
            "!back",
            "\u606d\u559c\u5b8c\u6210\u5ba0\u7269\u51fa\u6218\u4efb\u52a1!\u73b0\u5728\u60a8\u53ef\u4ee5\u70b9\u51fb\u8fd4\u56de\u6309\u94ae\u5230\u5927\u5730\u56fe\u4e86",
            0x40);

    instance.startSequence();
  }

  /**
   * Pet skill walkthrough ending on "bt0" with trigger "stap"; it has no closing row, so the
   * sequence ends as soon as "stap" arrives.
   */
  public static void beginPetSkillTutorial() {
    instance.addStep("menu", "fstm",
        "\u8bf7\u70b9\u51fb\u5de6\u8f6f\u952e\u6253\u5f00\"\u83dc\u5355\"",
        0x20);
    instance
        .addStep(
            "pet",
            "gopets",
            "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u5ba0\u7269\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165",
            0x33);

    instance
        .addStep(
            "pe0",
            "menu",
            "\u8bf7\u9009\u62e9\u5ba0\u7269,\u7136\u540e\u70b9\u4e2d\u952e\u6253\u5f00\u83dc\u5355",
            0x10);
    instance
        .addStep(
            "study",
            "study",
            "\u8bf7\u5c06\u5149\u6807\u79fb\u52a8\u5230\"\u5b66\u4e60\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u8fdb\u5165",
            0x13);
    instance.addStep("pic11081", "sexe",
        "\u8bf7\u9009\u62e9\u6280\u80fd\u70b9\u4e2d\u952e", 0x10);

    instance
        .addStep(
            "bt0",
            "stap",
            "\u8bf7\u70b9\u786e\u5b9a\u5b8c\u6210\u5b66\u4e60\u5ba0\u7269\u6280\u80fd\u64cd\u4f5c",
            0x13);

    instance.startSequence();
  }

  /**
   * Storage walkthrough whose last row targets "but0", so highlighting that row first waits on the
   * lock for a screen packet.
   */
  public static void beginStorageTutorial() {
    instance.addStep("menu", "fstm",
        "\u8bf7\u70b9\u51fb\u5de6\u8f6f\u952e\u6253\u5f00\"\u83dc\u5355\"",
        0x20);
    instance
        .addStep(
            "play",
            "goplay",
            "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u4e2a\u4eba\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165",
            0x33);
    instance
        .addStep(
            "rpag",
            "goitem",
            "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u5305\u88f9\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165",
            0x33);

    instance
        .addStep(
            "0",
            "menu",
            "\u8bf7\u9009\u62e9\u4efb\u610f\u7269\u54c1\u7136\u540e\u70b9\u4e2d\u952e\u6253\u5f00\u83dc\u5355",
            0x1F);
    instance
        .addStep(
            "open1",
            "open1",
            "\u8bf7\u5c06\u5149\u6807\u79fb\u52a8\u5230\"\u5f00\u542f\u4ed3\u5e93\"\u83dc\u5355\u4e0a,\u7136\u540e\u70b9\u51fb\u8fdb\u5165",
            0x13);
    instance.addStep("but0", "sendpt",
        "\u70b9\u51fb\u786e\u5b9a\u5b8c\u6210\u5f00\u542f\u968f\u8eab\u4ed3\u5e93\u7684\u64cd\u4f5c",
        0x13);

    instance.startSequence();
  }

  /**
   * Skill shortcut walkthrough whose last rows depend on MainMIDlet.getScreenSize(): 0 gives one
   * row with four triggers, and any other value gives two single-trigger rows.
   */
  public static void beginSkillKeyTutorial() {
    instance.addStep("menu", "fstm",
        "\u8bf7\u70b9\u51fb\u5de6\u8f6f\u952e\u6253\u5f00\"\u83dc\u5355\"",
        0x20);
    instance
        .addStep(
            "play",
            "goplay",
            "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u4e2a\u4eba\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165",
            0x33);
    instance
        .addStep(
            "skill",
            "goskill",
            "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u6280\u80fd\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165",
            0x33);
    instance
        .addStep(
            "skli",
            "goskil",
            "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u5feb\u6377\u952e\u8bbe\u7f6e\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165",
            0x33);

    if (MainMIDlet.getScreenSize() == 0) {
      // Any of set1, set3, set7 or set9 moves past this row, because handle splits the triggers on
      // '|'.
      instance
          .addStep("aa", "set1|set3|set7|set9",
              "\u5c06\u5149\u6807\u79fb\u81f3\u6280\u80fd\u4e0a\uff0c\u63091,3,7,9\u952e\u8fdb\u884c\u5feb\u952e\u952e\u8bbe\u7f6e",
              0x051403);
    } else {
      instance
          .addStep(
              "aa",
              "menu",
              "\u5c06\u5149\u6807\u79fb\u81f3\u6280\u80fd\u4e0a\uff0c\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165",
              0x33);
      instance
          .addStep(
              "keys",
              "keys",
              "\u5c06\u5149\u6807\u79fb\u81f3\"\u8bbe\u7f6e\u5feb\u6377\u952e\"\u4e0a\uff0c\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165\u8bbe\u7f6e\u5feb\u6377\u952e",
              0x33);
    }
    instance.startSequence();
  }

  /**
   * Touch variants reuse the key tutorials' target names and triggers with their own tips and
   * masks, e.g. 0x30 where the key version uses 0x33.
   */
  public static void beginEquipTouchTutorial() {
    instance.addStep("menu", "fstm",
        "\u8bf7\u70b9\u51fb\"\u83dc\u5355\"\u6309\u94ae\u6253\u5f00 \u83dc\u5355",
        0x20);
    instance.addStep("play", "goplay",
        "\u8bf7\u70b9\u51fb\"\u4e2a\u4eba\"\u6309\u94ae", 0x30);
    instance.addStep("reql", "gorequ",
        "\u8bf7\u70b9\u51fb\"\u88c5\u5907\"\u6309\u94ae", 0x30);
    instance.addStep("0", "menu",
        "\u8bf7\u70b9\u51fb\u5149\u6807\u9009\u4e2d\u7684\u88c5\u5907", 0x10);
    instance
        .addStep(
            "equp",
            "equp",
            "\u8bf7\u70b9\u51fb\"\u88c5\u5907\"\u9879\u5b8c\u6210\u7a7f\u7740\u88c5\u5907",
            0x13);
    instance
        .addStep(
            "!risk",
            "!risk",
            "\u606d\u559c\u7a7f\u4e0a\u88c5\u5907,\u60a8\u73b0\u5728\u53ef\u4ee5\u8fd4\u56de\u5927\u5730\u56fe",
            0x40);

    instance.startSequence();
  }

  public static void beginPetBattleTouchTutorial() {
    instance.addStep("menu", "fstm",
        "\u8bf7\u70b9\u51fb\"\u83dc\u5355\"\u6309\u94ae\u6253\u5f00 \u83dc\u5355",
        0x20);
    instance.addStep("pet", "gopets",
        "\u8bf7\u70b9\u51fb\"\u5ba0\u7269\"\u6309\u94ae", 0x30);
    instance.addStep("pe0", "menu", "\u8bf7\u70b9\u51fb\u5ba0\u7269", 0x10);
    instance
        .addStep(
            "figh",
            "figh",
            "\u8bf7\u70b9\u51fb\"\u51fa\u6218\"\u9879\u5b8c\u6210\u5ba0\u7269\u51fa\u6218",
            0x13);
    instance
        .addStep(
            "!back",
            "!back",
            "\u606d\u559c\u5b8c\u6210\u5ba0\u7269\u51fa\u6218\u4efb\u52a1!\u73b0\u5728\u60a8\u53ef\u4ee5\u70b9\u51fb\u8fd4\u56de\u6309\u94ae\u5230\u5927\u5730\u56fe\u4e86",
            0x40);

    instance.startSequence();
  }

  public static void beginPetSkillTouchTutorial() {
    instance.addStep("menu", "fstm",
        "\u8bf7\u70b9\u51fb\"\u83dc\u5355\"\u6309\u94ae\u6253\u5f00 \u83dc\u5355",
        0x20);
    instance.addStep("pet", "gopets",
        "\u8bf7\u70b9\u51fb\"\u5ba0\u7269\"\u6309\u94ae", 0x30);
    instance.addStep("pe0", "menu", "\u8bf7\u70b9\u51fb\u5ba0\u7269", 0x10);
    instance.addStep("study", "study",
        "\u8bf7\u70b9\u51fb\"\u5b66\u4e60\"\u9879", 0x13);
    instance.addStep("pic11081", "sexe",
        "\u8bf7\u70b9\u51fb\u5149\u6807\u9009\u4e2d\u7684\u6280\u80fd", 0x10);
    instance
        .addStep(
            "bt0",
            "stap",
            "\u8bf7\u70b9\u51fb\u786e\u5b9a\u5b8c\u6210\u5b66\u4e60\u5ba0\u7269\u6280\u80fd",
            0x13);

    instance.startSequence();
  }

  /**
   * Reaches storage through the "tbb1" tab with trigger "opba" instead of the key version's "0"
   * and "open1" rows, then ends on the same "but0" row.
   */
  public static void beginStorageTouchTutorial() {
    instance.addStep("menu", "fstm",
        "\u8bf7\u70b9\u51fb\"\u83dc\u5355\"\u6309\u94ae\u6253\u5f00 \u83dc\u5355",
        0x20);
    instance.addStep("play", "goplay",
        "\u8bf7\u70b9\u51fb\"\u4e2a\u4eba\"\u6309\u94ae\u6253\u5f00 \u83dc\u5355",
        0x30);
    instance.addStep("rpag", "goitem",
        "\u8bf7\u70b9\u51fb\"\u5305\u88f9\"\u6309\u94ae", 0x30);
    instance.addStep("tbb1", "opba",
        "\u8bf7\u70b9\u51fb\"\u4ed3\u5e931\"\u9009\u9879\u5361", 0x1F);
    instance.addStep("but0", "sendpt",
        "\u70b9\u51fb\u786e\u5b9a\u5b8c\u6210\u5f00\u542f\u968f\u8eab\u4ed3\u5e93\u7684\u64cd\u4f5c",
        0x13);

    instance.startSequence();
  }

  /**
   * The "skill" row here advances on "mnext" rather than the key version's "goskill", and the last
   * row targets "1" with trigger "pkset".
   */
  public static void beginSkillKeyTouchTutorial() {
    instance.addStep("menu", "fstm",
        "\u8bf7\u70b9\u51fb\"\u83dc\u5355\"\u6309\u94ae\u6253\u5f00 \u83dc\u5355",
        0x20);
    instance.addStep("play", "goplay",
        "\u8bf7\u70b9\u51fb\"\u4e2a\u4eba\"\u6309\u94ae", 0x30);
    instance.addStep("skill", "mnext",
        "\u8bf7\u70b9\u51fb\"\u6280\u80fd\"\u6309\u94ae", 0x30);
    instance.addStep("skli", "goskil",
        "\u8bf7\u70b9\u51fb\"\u5feb\u6377\u952e\u8bbe\u7f6e\"\u6309\u94ae", 0x3C);
    instance.addStep("1", "pkset",
        "\u8bf7\u70b9\u51fb\u56fe\u6807\u6240\u6307\u7684\"\u5feb\u6377\u952e\"",
        0x051403);

    instance.startSequence();
  }

  /**
   * Returns the active row, or null when stepIndex is -1 or past the end, which covers both an
   * idle guide and an empty list.
   */
  private String[] currentStep() {
    if (this.stepIndex >= 0 && this.stepIndex < this.steps.size()) {
      return (String[]) this.steps.elementAt(this.stepIndex);
    }
    return null;
  }

  /**
   * Initialize step sequence.
   */
  private void startSequence() {
    // Starts at row 0 and highlights it at once; with no rows queued nothing is shown, yet
    // stepIndex stays 0, so hasStep reports true.
    this.stepIndex = 0;

    String[] step = currentStep();
    if (step != null) {
      this.highlightTarget(step[0], step[2], Integer.parseInt(step[3]));
    }
  }

  /**
   * No per-frame work; the guide only reacts to events and packets.
   */
  @Override
  public final void activate() {
  }

  /**
   * Reports every packet as unhandled; packets are only observed through accepts.
   */
  @Override
  public final boolean handle(Packet packet) {
    return false;
  }

  @Override
  public final boolean handle(Object event, Object[] args) {
    // Advances when event equals any '|'-separated trigger of the active row; for example, "fstm"
    // on the first row moves stepIndex from 0 to 1 and highlights "play". After the last row,
    // stepIndex becomes -1 and highlightTarget is called with a null target and Integer.MAX_VALUE
    // as the mask. Returns true whether or not anything matched.
    String[] step = currentStep();
    if (step != null) {
      String[] byIndex = StringSplitter.split(step[1], '|');
      for (int i = 0; i < byIndex.length; ++i) {
        if (byIndex[i].equals(event)) {
          if (this.stepIndex < this.steps.size() - 1) {
            this.stepIndex++;
          } else {
            this.stepIndex = -1;
          }

          step = currentStep();
          if (step != null) {
            this.highlightTarget(step[0], step[2], Integer.parseInt(step[3]));
          } else {
            this.highlightTarget(null, null, Integer.MAX_VALUE);
          }
        }
      }
    }
    return true;
  }

  /**
   * True from startSequence until the last row completes or reset runs.
   */
  public final boolean hasStep() {
    return this.stepIndex != -1;
  }

  @Override
  public final boolean accepts(Packet p_packet) {
    // Packet types -100 and -101 are claimed and wake a highlightTarget call waiting before the
    // "but0" step; a notify with no waiter has no effect.
    boolean ret = false;
    switch (p_packet.type) {
      case -101:
      case -100: {
        ret = true;
        synchronized (this.lock) {
          this.lock.notify();
        }
        break;
      }
    }
    return ret;
  }

  /**
   * 重置引导流程
   */
  public final void reset() {
    // Does nothing until a highlight has created both overlays, so before then the step list and
    // stepIndex are left as they are.
    if (this.handPicture != null && this.tipPanel != null && this.steps != null) {
      this.handPicture.setOwner(null);
      this.handPicture.detach();
      this.tipPanel.setOwner((Component) null);
      this.tipPanel.detach();

      this.stepIndex = -1;
      this.steps.removeAllElements();

      // Clears the highlighted view and sets the key mask to Integer.MAX_VALUE, the same value
      // handle passes when a sequence ends.
      GameContext.getCanvas().setView((Component) null);
      GameContext.getCanvas().setKeyMask(Integer.MAX_VALUE);
    }
  }
}
