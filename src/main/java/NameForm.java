/*
 * Shows a one-field text form, prefilled with the canvas's player name and capped at 12
 * characters, whose OK command hands control to StabCanvas.confirmName, which reads the text back
 * through getNameField.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameForm extends Form implements CommandListener {

 private Command okCommand;

 private TextField nameField;
 private StabCanvas canvas;

 public NameForm(StabCanvas p) {
  super(StringTable.strings[64]);
  canvas = p;

  nameField = new TextField(StringTable.strings[62], canvas.playerName, 12, TextField.ANY);
  append(nameField);

  okCommand = new Command(StringTable.strings[63], Command.OK, 0);
  addCommand(okCommand);

  setCommandListener(this);

 }

 public void setNameField(String value) { nameField.setString(value); }

 public String getNameField() { return nameField.getString(); }


 /**
  * Other commands are ignored, and the form never changes the display itself; confirmName switches
  * back to the canvas.
  */
 public void commandAction(Command c, Displayable s) {
  if (c == okCommand) {
   canvas.confirmName();
  }
 }

}
