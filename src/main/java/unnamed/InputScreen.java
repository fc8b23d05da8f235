/*
 * Shows a text-entry box or a date picker whose start value and limits come from a
 * separator-delimited description, then reports the user's choice back through the listener.
 * onLayout must run first, because it creates the commands, the widget and the saved previous
 * screen that commandAction relies on. The reply carries the edited value, then the separator,
 * then a suffix taken unchanged from the description, and the previous screen is shown again
 * afterwards.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputScreen extends BaseScreen implements CommandListener {
        public TextBox textBox;
        public Command okCommand;
        public Command cancelCommand;
        public Displayable previousScreen;
        public String suffix;
        public Form form;
        public DateField dateField;

        public final void onLayout() {
                // Three fields are read: the initial value (escaped text for type 12, epoch
                // milliseconds for type 13), a number (the text box's maximum size, or the
                // DateField input mode), and a suffix that is echoed back in the reply.
                String[] settings = Utils.split(description, separatorChar);
                suffix = settings[2];
                okCommand = new Command(firstTitle, Command.OK, 1);
                cancelCommand = new Command(secondTitle, Command.EXIT, 1);
                // Captured before any setCurrent call, so commandAction can return to the screen
                // that was showing when this one opened.
                previousScreen = display.getCurrent();
                // Any type other than 12 or 13 builds no widget and changes no screen.
                switch(type) {
                case 12:
                  textBox = new TextBox(title, Utils.unescape(settings[0], escapeChar), Integer.parseInt(settings[1]), TextField.ANY);
                  textBox.setCommandListener(this);
                  // An item id of zero leaves that command off the screen, so the user cannot
                  // trigger it.
                  if (firstItemId != 0) {
                    textBox.addCommand(okCommand);
                  }

                  if (secondItemId != 0) {
                    textBox.addCommand(cancelCommand);
                  }

                  display.setCurrent(textBox);
                  return;
                case 13:
                  dateField = new DateField("", Integer.parseInt(settings[1]));
                  // The date is parsed as milliseconds since the epoch; commandAction sends it
                  // back in the same unit.
                  dateField.setDate(new Date(Long.parseLong(settings[0])));
                  form = new Form(title);
                  form.append(dateField);
                  form.setCommandListener(this);
                  if (firstItemId != 0) {
                    form.addCommand(okCommand);
                  }

                  if (secondItemId != 0) {
                    form.addCommand(cancelCommand);
                  }

                  display.setCurrent(form);
                  return;
                default:
                  return;
                }
        }

        public final void commandAction(Command c, Displayable s) {
                // Stays 0 only if the command is neither okCommand nor cancelCommand.
                int code = 0;
                if (c == okCommand) {
                  code = firstItemId;
                }

                if (c == cancelCommand) {
                  code = secondItemId;
                }

                switch(type) {
                case 12:
                  // The text is escaped with the same escape character used to unescape it in
                  // onLayout, so the separator inside user text cannot split the reply.
                  listener.sendCommand(actionId, code, new StringBuffer().append(Utils.escape(textBox.getString(), escapeChar)).append(separatorChar).append(suffix).toString(), null);
                  break;
                case 13:
                  listener.sendCommand(actionId, code, new StringBuffer().append("").append(dateField.getDate().getTime()).append(separatorChar).append(suffix).toString(), null);
                  break;
                default:
                  break;
                }

                // Runs for both commands, so either one closes this screen.
                display.setCurrent(previousScreen);
        }
}
