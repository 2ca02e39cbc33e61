/*
 * Describes one UI element as a type code plus an optional resource id, text, text array, bitmap,
 * action, list items and display attributes. Setters return this so calls can be chained, and
 * extra keyed values go into a Bundle that is created on the first put. addModeItem looks up a
 * matching element of type 11 in a supplied list. It records that element's resource, boolean key
 * and list id under numbered keys and keeps a running count in the same Bundle. toString
 * summarises the state for logs.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

public class UiElement {
  private int resId;
  private Action action;
  private int type;
  private String text;
  private String[] textArray;
  private String label;
  private int color;
  private int listResId;
  /**
   * Elements start enabled, and only setEnabled(false) turns them off.
   */
  private boolean enabled = true;
  private int size;
  private boolean checked;
  /**
   * Records whether setChecked was ever called, so a default false can be told apart from an
   * explicit false.
   */
  private boolean checkedSet;
  private ArrayList items;
  private int priority;
  private Bitmap bitmap;
  /**
   * Stays null until the first putInt, putString or putBundle, so getParams can return null.
   */
  private Bundle params;

  public UiElement(int type1) {
    type = type1;
  }

  public UiElement(int type1, int listId1, int resId1, ArrayList items1) {
    type = type1;
    listResId = listId1;
    resId = resId1;
    items = items1;
  }

  public UiElement(int type1, Context ctx, int listId1, int resId1) {
    type = type1;
    listResId = listId1;
    resId = resId1;
    // Here the text is looked up from resId1, while the other constructors take the text as given.
    text = IntentFactory.getTranslatedString(ctx, resId1);
  }

  public UiElement(int type1, int resId1, String text1) {
    type = type1;
    resId = resId1;
    text = text1;
  }

  public UiElement(int type1, int resId1, Bitmap bitmap) {
    type = type1;
    resId = resId1;
    this.bitmap = bitmap;
  }

  public UiElement(int type1, int resId1, String[] texts) {
    type = type1;
    resId = resId1;
    textArray = texts;
  }

  public int getResId() {
    return resId;
  }

  public UiElement setColor(int color) {
    this.color = color;
    return this;
  }

  /**
   * Stores the checkbox reference and key under fixed names, so a second call overwrites the
   * first.
   */
  public UiElement putCheckbox(int refId, String key) {
    putInt("checkboxref", refId);
    putString("checkboxbooleankey", key);
    return this;
  }

  /**
   * Puts the source code into params under paramActionSourceCode and stores the action alongside
   * it.
   */
  public UiElement setActionWithSource(Action value, int sourceCode) {
    putInt("paramActionSourceCode", sourceCode);
    return setAction(value);
  }

  public UiElement setLabel(String label) {
    this.label = label;
    return this;
  }

  public UiElement putInt(String key, int value) {
    if (params == null)
      params = new Bundle();
    params.putInt(key, value);
    return this;
  }

  public UiElement putBundle(String key, Bundle value) {
    if (params == null)
      params = new Bundle();
    params.putBundle(key, value);
    return this;
  }

  public UiElement putString(String key, String value) {
    if (params == null)
      params = new Bundle();
    params.putString(key, value);
    return this;
  }

  public UiElement addModeItem(ArrayList elements, int resId, String booleanKey) {
    // A null list leaves the element unchanged.
    if (elements != null) {
      int itemCount = 0;
      // Numbering continues from the count stored by an earlier call, so entries accumulate
      // instead of overwriting each other.
      if (params != null && params.containsKey("modeitemcount")) {
        itemCount = params.getInt("modeitemcount");
      }
      for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
        UiElement element = (UiElement) iterator.next();
        // only the first element of type 11 with the matching resource is used
        if (element.getType() == 11
            && element.getResId() == resId) {
          // With a stored count of 2, a match writes modeitemstringref2 and checkboxbooleankey2
          // and then stores a count of 3, while modeitemlistid keeps only the latest match's list.
          putInt("modeitemstringref" + itemCount, resId);
          putString("checkboxbooleankey" + itemCount, booleanKey);
          itemCount++;
          putInt("modeitemcount", itemCount);
          putInt("modeitemlistid", element.getListResId());
          break;
        }
      }
    }
    return this;
  }

  public UiElement setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public int getType() {
    return type;
  }

  public UiElement setSize(int value) {
    size = value;
    return this;
  }

  public UiElement setChecked(boolean value) {
    checked = value;
    checkedSet = true;
    return this;
  }

  public UiElement setPriority(int value) {
    priority = value;
    return this;
  }

  public String getText() {
    return text;
  }

  public String[] getTextArray() {
    return textArray;
  }

  public int getListResId() {
    return listResId;
  }

  public ArrayList getItems() {
    return items;
  }

  public Action getAction() {
    return action;
  }

  public UiElement setAction(Action action) {
    this.action = action;
    return this;
  }

  public int getColor() {
    return color;
  }

  public int getSize() {
    return size;
  }

  public int getPriority() {
    return priority;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isChecked() {
    return checked;
  }

  public boolean isCheckedSet() {
    return checkedSet;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public String getLabel() {
    return label;
  }

  public Bundle getParams() {
    return params;
  }

  @Override
  public String toString() {
    // Only the first entry of textArray is shown, and items and bitmap appear as yes or no instead
    // of their content.
    return String
        .format(
            "UIElement{res=%d,type=%d,txt=%s,txta[0]=%s,dir=%s,clr=%d,lstres= %d,enabld=%b,siz=%d,chk=%b,lsta=%s,bmap=%s,param=%s}",
            resId, type, text, (textArray != null ? textArray[0] : "null"),
            (action != null ? action.toString() : "null"), color, listResId,
            enabled, size, checked, (items != null ? "yes" : "no"),
            (bitmap != null ? "yes" : "no"),
            (params != null ? params.toString() : "null"));
  }

}
