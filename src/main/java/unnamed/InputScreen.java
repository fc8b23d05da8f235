package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

public final class InputScreen extends BaseScreen implements CommandListener {
        public TextBox textBox;
        public Command okCommand;
        public Command cancelCommand;
        public Displayable previousScreen;
        public String suffix;
        public Form form;
        public DateField dateField;

        public final void showScreen() {
                String[] settings = Utils.split(data, separator);
                suffix = settings[2];
                okCommand = new Command(okText, 4, 1);
                cancelCommand = new Command(cancelText, 7, 1);
                previousScreen = display.getCurrent();
                switch(kind) {
                case 12:
                  textBox = new TextBox(title, Utils.unescape(settings[0], keyChars), Integer.parseInt(settings[1]), 0);
                  textBox.setCommandListener(this);
                  if (okCode != 0) {
                    textBox.addCommand(okCommand);
                  }

                  if (cancelCode != 0) {
                    textBox.addCommand(cancelCommand);
                  }

                  display.setCurrent((Displayable)textBox);
                  return;
                case 13:
                  dateField = new DateField("", Integer.parseInt(settings[1]));
                  dateField.setDate(new Date(Long.parseLong(settings[0])));
                  form = new Form(title);
                  form.append(dateField);
                  form.setCommandListener(this);
                  if (okCode != 0) {
                    form.addCommand(okCommand);
                  }

                  if (cancelCode != 0) {
                    form.addCommand(cancelCommand);
                  }

                  display.setCurrent((Displayable)form);
                  return;
                default:
                  return;
                }
        }

        public final void commandAction(Command c, Displayable s) {
                int code = 0;
                if (c == okCommand) {
                  code = okCode;
                }

                if (c == cancelCommand) {
                  code = cancelCode;
                }

                switch(kind) {
                case 12:
                  menu.handleInput(requestId, code, new StringBuffer().append(Utils.escape(textBox.getString(), keyChars)).append(separator).append(suffix).toString(), null);
                  break;
                case 13:
                  menu.handleInput(requestId, code, new StringBuffer().append("").append(dateField.getDate().getTime()).append(separator).append(suffix).toString(), null);
                  break;
                default:
                  break;
                }

                display.setCurrent(previousScreen);
        }
}
