/*
 * Runnable that creates an Android EditText for an EditItem owner and fills it with the initial
 * text. It then sets the keyboard type or text masking from an integer code and adds the field to
 * the owner's container. All of this happens in run, so nothing is built until the runnable
 * executes.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.EditText;

final class InputFieldCreator implements Runnable {
  InputFieldCreator(EditItem owner,Activity a ,String text, int inputType) {
    this.owner=owner;
    this.activity=a;
    this.text=text;
    this.inputType=inputType;
  }

  @Override
  public final void run() {
    this.owner.input =new EditText(activity);
    this.owner.setText(text);
    // Codes 0 to 5 make single-line fields: 0 plain text, 1 email-subject text, 2 number, 3 phone,
    // 4 URI, 5 signed decimal. Any other code keeps the EditText defaults.
    switch ( inputType){
      case 0:{
        owner.input.setSingleLine(true); 
        owner.input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        break;
      }
      case 2:{
        owner.input.setSingleLine(true); 
        owner.input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        break;
      }
      case 4:{
        owner.input.setSingleLine(true); 
        // This is a text variation combined with the text class flag.
        owner.input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                                 | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        break;
      }
      case 3:{
        owner.input.setSingleLine(true); 
        owner.input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        break;
      }
      case 5:{
        owner.input.setSingleLine(true); 
        owner.input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                                 | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
                                 | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        break;
      }
      case 1:{
        owner.input.setSingleLine(true); 
        owner.input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                                 | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        break;
      }

      // masked password entry
      case 65536:{
        // This code only masks the text and switches to a monospace font; it neither forces a
        // single line nor sets an input class.
        owner.input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        owner.input.setTypeface(Typeface.MONOSPACE); 
      }
      break;
    }
    // The field fills the container's width and is only as tall as its content.
    owner.container.addView(owner.input, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  private EditItem owner;
  private Activity activity;
  private String text;
  private int inputType;
}
