/*
 * One queued script command: parse maps a name to its index in COMMAND_NAMES, which becomes the
 * command type, and keeps the raw argument Vector for execute. print and show advance the owner's
 * queue at once, msg waits for the dialog's "SAmsg" reply, and cmove waits for scheduled job 100
 * to end. showui and tacce do not advance the queue themselves, and opts has no case, so executing
 * it does nothing.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

public final class ScriptCommand {
    //             0       1    2     3    4   5    6
    private static final String[] COMMAND_NAMES = {"opts", "print", "show", "msg", "cmove", "showui", "tacce",};

    private ScriptRunner owner;

    private byte commandType = -1;

    private Vector args;

    private ScriptCommand(ScriptRunner owner, byte commandType, Vector args) {
        this.owner = owner;
        this.commandType = commandType;
        this.args = args;
    }

    /**
     * Searches from the last name down; an unknown name returns null, and ScriptRunner then queues
     * nothing.
     */
    public static ScriptCommand parse(ScriptRunner runner, String name, Vector params) {
        for (int i = COMMAND_NAMES.length; --i >= 0; ) {
            if (COMMAND_NAMES[i].equals(name)) {
                return new ScriptCommand(runner, (byte) i, params);
            }

        }
        return null;
    }

    public final void execute() {
        switch (commandType) {
            case 1:
                // print writes its first argument to standard output.
                System.out.println(args.elementAt(0));
                owner.runNext();
                break;

            case 3:
                // function: content
                MainMIDlet.showMessageDialog(args.elementAt(0).toString(), new String[]{"返回",}, new String[]{"SAmsg",});
                break;

            case 2:
                // show dispatches its first argument as the message name, with the second as the
                // only parameter.
                GameContext.getHandlers().dispatch(args.elementAt(0), new Object[]{
                            args.elementAt(1)
                        });
                owner.runNext();
                break;

            case 4:
                // 移动到指定坐标, 移动结束后继续执行
                MapCanvas.getCamera().centerOnTile(Integer.parseInt(args.elementAt(0).toString()), Integer.parseInt(args.elementAt(1).toString()));

                // Job 100 makes ScriptRunner.run poll until the player's path is empty; its
                // onRemoved(100) then runs the next command.
                TaskScheduler.primary.schedule(owner, 100);


                break;

            case 5:
                // function: title + titl1 + maincmd + subcmd
                String title = args.elementAt(0).toString();
                String titl1 = args.elementAt(1).toString();
                String maincmd = args.elementAt(2).toString();
                String subcmd = args.elementAt(3).toString();
                DataNode bindok = new DataNode();
                bindok.setValue("title", title);
                bindok.setValue("titl1", titl1);
                bindok.setValue("maincmd", maincmd);
                bindok.setValue("subcmd", subcmd);
                // The page's node keeps maincmd and subcmd as text, and ScriptRunner.handle parses
                // them as bytes when "shsed" input arrives.
                MainMIDlet.loadCachedPage("shui", bindok).show();


                break;

            case 6:
                GameContext.showTip(GameContext.getMessage(args.elementAt(0).toString()));
                break;

            default:
        }
    }

    @Override
    public final String toString() {
        // commandType is always a valid index, since parse is the only way to build a command.
        return COMMAND_NAMES[commandType];
    }
}
