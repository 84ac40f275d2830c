package com.google.blockly.android.ui.fieldview;

import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.model.Field;

/**
 * Contract for views that display and edit a single Field.
 */
public interface FieldView {

  /**
   * @return Field that this View is displaying a value for.
   */
  Field getField();



  void setField(Field field);

  /**
   * Should disconnect this view from the field it targets.
   */
  void unlinkField();

  /**
   * Implementations here use the controller to report edits through its save-file callback.
   */
  void setBlocklyContoller(BlocklyController mBlocklyContoller);
}
