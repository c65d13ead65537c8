/*
 * Runs a script and then carries out the commands it produces, in order. While the script runs,
 * calls to names starting with "_" return values here, and other known names become ScriptCommand
 * objects in pendingCommands. execute registers this runner as a message handler, calls a script
 * function and starts the queue. Each command then leads to the next runNext itself, directly or
 * through the "SAmsg" reply or job 100, and an empty queue unregisters the runner.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Random;
import java.util.Vector;

// 执行脚本, 并按顺序执行脚本产生的命令
public final class ScriptRunner extends ScriptHost implements WorkerTask, FrameHandler {

    /**
     * Used by _player, _att and job 100; it stays null until setPlayer is called.
     */
    private SkillScreen player;
    // 脚本执行后, 出现的方法塞到待播队列, 以被 runNext 搞之
    private Vector pendingCommands = new Vector();
    /**
     * Returned as it is by _carrier.
     */
    private Object carrier;

    public ScriptRunner(String script, Object carrier) {
        this.carrier = carrier;
        // Loading and the first run happen in the constructor; a ScriptException from run is
        // logged, not thrown.
        load(script);

        try {
            run();
        } catch (ScriptException e) {
            Console.logError("解析脚本出错:", e);
        }
    }

    // 约定, 以下划线开头的方法用来实现系统中的一些方法, 而以普通字母开头的方法用来搞到 pendingCommands

    @Override
    public final Object invokeExternal(String name, Vector params) {
        Object returnValue = null;

        if (name.startsWith("_")) {
            if ("_random".equals(name)) { //随机表达式
                Random random = new Random();
                // Masking the sign bit keeps the value non-negative, so the result lies in 0 to n
                // - 1: n = 6 gives 0 to 5, and n = 0 throws ArithmeticException.
                Integer random2 = new Integer((random.nextInt() & Integer.MAX_VALUE) % ((Integer) params.elementAt(0)).intValue());
                returnValue = random2;

            } else if ("_carrier".equals(name)) {
                returnValue = carrier; // <==== 无视参数
            } else if ("_player".equals(name)) {
                returnValue = player; // <==== 无视参数

            } else if ("_att".equals(name)) {
                // Only the "name" attribute is answered; any other returns null.
                String param = (String) params.elementAt(0);
                if (param.equals("name")) {
                    return player.getEquipValue(param);
                }

            }


        } else {
            ScriptCommand command = ScriptCommand.parse(this, name, params);
            if (command != null) {
                // Commands are only queued here, and nothing runs until runNext.
                pendingCommands.addElement(command);

            }
        }

        return returnValue;
    }

    @Override
    public final void activate() {
    }

    @Override
    public final void onRemoved(int id) {
        switch (id) {
            case 100: { // 执行下一条命令
                    runNext();
                    break;
                }
            default:
        }
    }

    public final void setPlayer(SkillScreen p) {
        player = p;
    }

    @Override
    public final boolean handle(Object messageType, Object[] param) {
        boolean b = true;
        // The msg dialog's button replies with "SAmsg", which starts the next command.
        if (messageType.equals("SAmsg")) {
            runNext();
            return false;
        } else if ("scre".equals(messageType)) {
            ChatView.selectedTab = "world";
            ChatController.refreshChat();
            return true;
        } else {
            Component widget = GameContext.getCurrentScreen();
            // Handles input from the showui page: non-empty text is sent with the command ids
            // stored on the page's node, e.g. maincmd "12" and subcmd "3" send a 12/3 packet
            // carrying the text; ids outside -128 to 127 make Byte.parseByte throw.
            if ("shui".equals(widget.getName())) {
                if ("shsed".equals(messageType)) {
                    if (param != null && param.length > 0 && param[0] != null && !"".equals(param[0])) {
                        DataNode bindok = widget.getContext();
                        byte mainId = Byte.parseByte(bindok.getString("maincmd"));
                        byte subtId = Byte.parseByte(bindok.getString("subcmd"));
                        MainMIDlet.gameTab.newPacket(mainId, subtId).writeString(param[0].toString()).send();

                        // 触发之以刷新显示
                        MenuController.instance.handle("!risk", new String[0]);
                        return false;
                    } else {
                        // Empty input only shows a tip.
                        GameContext.showTip(GameContext.formatString("INPUT_DES", new String[]{"内容"}));
                        return false;
                    }
                }

            }
        }
        // Messages not matched above return true.
        return b;
    }

    @Override
    public final boolean run(int index) {
        switch (index) {
            case 100: { // 移动结束后才能继续
                    // Job 100 is finished once the player's walk path is empty.
                    return player.getCharacter().path.size() == 0;
                }
            default:
        }
        return false;
    }

    public final void runNext() {
        if (pendingCommands != null && pendingCommands.size() != 0) {
            ScriptCommand command = (ScriptCommand) pendingCommands.elementAt(0);
            // Removing before execute matters: a command that calls runNext directly would
            // otherwise find itself at the head again and run once more.
            pendingCommands.removeElement(command); // 删除第0个
            command.execute();
        } else {
            // With nothing left, the runner unregisters itself from message handling.
            GameContext.getHandlers().remove(this);
        }
    }

    // 执行脚本的某个函数
    public final void execute(String functionName, Vector params) {
        try {
            // Registering before the call lets replies such as "SAmsg" reach this runner while
            // commands are pending.
            GameContext.getHandlers().add(this);
            callExternal(functionName, params);
            runNext();
        } catch (ScriptException e) {
            Console.logError("脚本执行出错", e);
        }
    }
}
