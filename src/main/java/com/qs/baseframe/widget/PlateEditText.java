/*
 * Turns an EditText into a vehicle plate input. For every plate type except TYPE_UNDEFINED, it
 * turns off the system keyboard and drives a KeyboardUtil whose layout getKeyview picks from the
 * cursor position. setPlateType stores the type, a fixed prefix and a drawn suffix, then trims the
 * text and sets maxLength to fit that type. onTextChanged and afterTextChanged check each edit
 * against the type's rules and remove what breaks them. Shared state is showSoftInput (system or
 * custom keyboard), maxLength, preOffset and isDone, and key codes from the custom keyboard arrive
 * here as editor actions.
 */
package com.qs.baseframe.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.qs.baseframe.R;
import com.qs.baseframe.utils.KeyboardUtil;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class PlateEditText extends AppCompatEditText implements View.OnTouchListener, TextView.OnEditorActionListener {

    private InputMethodManager imm;

    /**
     * Type codes passed to setPlateType. TYPE_UNDEFINED switches the view to the system keyboard
     * and TYPE_XINCHE allows six characters after the prefix. The other codes pick length and
     * character rules in setPlateType, afterTextChanged and getKeyview.
     */
    public interface PlateType {
        int TYPE_UNDEFINED = -99;//未定义
        int TYPE_XINCHE = -98;     //新车
        int TYPE_YELLOW = 0;    //黄牌
        int TYPE_BLUE = 1;     //蓝牌
        int TYPE_FARM = 2;
        int TYPE_BLACK = 3;    //黑牌
        int TYPE_WHITE = 4;    //白牌
        int TYPE_GREEN = 5;    //绿牌
        int TYPE_YELLOW_GREEN = 6;//黄绿牌
    }

    private KeyboardUtil mKeyboardUtil = null;
    private boolean secondIsNum = false;//判断车牌的第二个字符是不是数字
    /**
     * Number of characters beyond one that a multi-character insertion at position 0 added, e.g. 1
     * after inserting two characters into an empty field. It shifts the position-1 checks back and
     * lets that lead be deleted as a unit.
     */
    private int preOffset = 0;
    /**
     * Allowed length; -1 means unlimited (system keyboard mode) and makes isDone() return true. It
     * is lowered by one when a suffix is drawn.
     */
    private int maxLength = 7;
    private int plateType = PlateType.TYPE_YELLOW;
    // showSoftInput starts true, so that init's setShowSoftInput(false) turns the system keyboard off.
    private boolean isDone = false, showSoftInput = true;
    private String prefix, suffix;
    /**
     * Outside listener. The view registers itself with the superclass, so a caller's listener is
     * kept here and called after this class handles the action.
     */
    private OnEditorActionListener onEditorActionListener;

    public PlateEditText(Context context) {
        super(context);
        init();
    }

    public PlateEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlateEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setShowSoftInput(false);
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setOnTouchListener(this);
        // super is used because this class overrides setOnEditorActionListener to store outside
        // listeners instead of registering them.
        super.setOnEditorActionListener(this);
        setFilters(new InputFilter[]{new InputFilter() {
            Pattern pattern_plate = Pattern.compile("[^A-HJ-NOP-Z\\d\u4E00-\u9FA5]", Pattern.CASE_INSENSITIVE);

            @SuppressLint("DefaultLocale")
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // matches() needs the whole source to be one character that is not a letter other
                // than I, a digit or a CJK ideograph (case-insensitive); such a single keystroke
                // is dropped. Any other source, including a longer paste or an empty deletion, is
                // returned uppercased.
                if (pattern_plate.matcher(source.toString()).matches()) {
                    return "";
                } else {
                    return source.toString().toUpperCase();
                }
            }
        }});
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Keeps the cursor after the last character on every programmatic setText, so the keyboard
        // layout matches the next position to fill.
        super.setText(text, type);
        setSelection(getText().length());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling also closes the custom keyboard so it is not left open over a view that can't
        // take input.
        if (!enabled) {
            hideKeyboard();
        }
    }

    private void showKeyboard() {
        // 未定义类型时使用系统软键盘
        setShowSoftInput(this.getPlateType() == PlateType.TYPE_UNDEFINED);
        if (!isEnabled()) {
            hideKeyboard();
            return;
        }
        if (showSoftInput) {
            // -1 removes the length limit for free text, and hiding the custom keyboard first
            // keeps both keyboards from showing at once.
            setMaxLength(-1);
            hideKeyboard();
            requestFocusFromTouch();
            imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
            return;
        }

        if (mKeyboardUtil == null) {
            //防止生成多个KeyboardUtil
            Context context = getContext();
            // KeyboardUtil takes an Activity, so a wrapped context is unwrapped one level to reach
            // it.
            if (!(context instanceof Activity)) {
                context = ((ContextWrapper) getContext()).getBaseContext();
            }
            mKeyboardUtil = new KeyboardUtil((Activity) context, this, getKeyview(getSelectionStart()));
        }
        mKeyboardUtil.showKeyboard();
    }

    private boolean hideKeyboard() {
        // Returns what KeyboardUtil.hideKeyboard returns, or false when no custom keyboard was
        // ever built; dispatchKeyEvent uses this to decide whether Back is consumed.
        if (mKeyboardUtil != null) {
            return mKeyboardUtil.hideKeyboard();
        }
        return false;
    }

    /**
     * 是否输入完成
     */
    public boolean isDone() {
        // -1 (system keyboard) counts as done; otherwise the flag is set by afterTextChanged when
        // the length equals maxLength exactly.
        return maxLength < 0 || isDone;
    }

    /**
     * 设置车牌类型
     */
    public void setPlateType(int type, String prefix, String suffix) {
        getPlateType();
        // The type is stored before showKeyboard so that showKeyboard can pick system or custom
        // input from it. In system mode, the prefix and length rules below are skipped.
        this.plateType = type;
        this.suffix = suffix;
        showKeyboard();
        if (showSoftInput) {
            return;
        }

        String preStr = this.prefix;
        this.prefix = prefix;
        // Null and empty count as the same prefix. Only a real change clears the text and writes
        // the new prefix, so switching type with the same prefix keeps what was typed.
        if (TextUtils.isEmpty(preStr) ? !TextUtils.isEmpty(prefix) : !preStr.equals(prefix)) { // 前缀修改了
            if (getEditableText().length() > 0) {
                getText().delete(0, getEditableText().length());
            }
            if (!TextUtils.isEmpty(prefix)) {
                setText(prefix);
            }
        }

        // index is the first position to cut from when the current text breaks the new type's
        // rules; -1 keeps everything.
        int index = -1;
        switch (plateType) {
            case PlateType.TYPE_XINCHE:
                // Length is the prefix plus six, e.g. a two-character prefix gives 8.
                setMaxLength(this.prefix.length() + 6);
                break;
            case PlateType.TYPE_FARM:
                getEditableText().length();
                setMaxLength(8);
                break;
            case PlateType.TYPE_BLACK:
                setMaxLength(7);
                break;
            case PlateType.TYPE_GREEN:
                // Green plates need a letter at position 1 and D or F at position 2. A digit at
                // position 1 cuts from 1, or from 0 when preOffset is 1 so the lead goes too; a
                // letter there followed by anything but D or F cuts from 2.
                if (getEditableText().length() > 1) {
                    if (!Pattern.matches("[A-Z]", getEditableText().subSequence(1, 2))) {
                        index = 1 - preOffset;
                    } else if (getEditableText().length() > 2 && !Pattern.matches("[DF]", getEditableText().subSequence(2, 3))) {
                        index = 2;
                    }
                }

                setMaxLength(8);
                break;
            case PlateType.TYPE_YELLOW_GREEN:
                if (getEditableText().length() > 1) {
                    if (!Pattern.matches("[A-Z]", getEditableText().subSequence(1, 2))) {
                        index = 1 - preOffset;
                    } else if (getEditableText().length() > 7 && !Pattern.matches("[DF]", getEditableText().subSequence(7, 8))) {
                        index = 7;
                    }
                }
                setMaxLength(8);
                break;
            case PlateType.TYPE_YELLOW:
            default:
                // The letter check at position 1 applies only when no prefix is set.
                if (getEditableText().length() > 1 && TextUtils.isEmpty(this.prefix) && !Pattern.matches("[A-Z]", getEditableText().subSequence(1, 2))) {
                    index = 1 - preOffset;
                }
                setMaxLength(7);
                break;
        }

        if (index > -1) {
            getText().delete(index, getEditableText().length());
        }
        // One slot is given up for the suffix that onDraw paints, e.g. 7 becomes 6, and
        // setMaxLength trims any text past the new limit.
        if (!TextUtils.isEmpty(this.suffix)) {
            setMaxLength(maxLength - 1);
        }
        setSelection(getText().length());
        // Called directly so the custom keyboard switches to the layout for the new type and
        // cursor position.
        onSelectionChanged(getSelectionStart(), getSelectionEnd());
    }

    public int getPlateType() {
        return plateType;
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
        // Only positive limits trim, e.g. 8 characters with a limit of 7 lose the last one; zero
        // or negative leaves the text as it is.
        if (length > 0 && getText().length() > length) {
            getText().delete(length, getText().length());
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Focus is what opens and closes the keyboard; onTouch relies on requestFocusFromTouch
        // reaching here.
        if (focused) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void setOnEditorActionListener(OnEditorActionListener l) {
        // Stores the listener instead of registering it, so this view stays the registered handler
        // and onEditorAction forwards to it.
        this.onEditorActionListener = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // In system keyboard mode, returning false lets normal EditText touch handling run.
        // Otherwise every event is consumed, so the EditText never handles the touch itself.
        if (showSoftInput) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (showSoftInput) {
                requestFocusFromTouch();
                onTouchEvent(event);
                return true;
            }
            if (mKeyboardUtil != null) {
                mKeyboardUtil.isShowing();
            }
            // A focused view reopens the custom keyboard. An unfocused view requests focus, and
            // onFocusChanged then opens the keyboard.
            if (isFocused()) {
                showKeyboard();
            } else {
                //获得焦点并且显示光标，然后触发OnFocusChanged监听器的onFocusChange方法
                requestFocusFromTouch();
            }
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) {
            // Back is consumed only when a custom keyboard exists and hideKeyboard returns true;
            // otherwise normal dispatch handles it.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && hideKeyboard()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Action ids are compared with Keyboard key codes, so the delete, cancel and done keys are
        // handled here. Every path returns true. The outside listener is not called when delete is
        // blocked at the prefix or when done comes before the plate is complete.
        switch (actionId) {
            case Keyboard.KEYCODE_DELETE: {
                int selectionStart = getSelectionStart();
                int selectionEnd = getSelectionEnd();
                // With no range selected, the character before the cursor is deleted, e.g. cursor
                // 3 gives delete(2, 3). With the cursor at 0, start becomes -1 and deleteText does
                // nothing.
                if (selectionEnd <= selectionStart) {
                    selectionStart--;
                }
                // Blocks deleting the last prefix character, e.g. a prefix of length 2 with the
                // cursor at 2.
                if (!TextUtils.isEmpty(prefix) && selectionStart == prefix.length() - 1) {
                    return true;
                }
                deleteText(selectionStart, selectionEnd);
                break;
            }
            case Keyboard.KEYCODE_CANCEL:
                hideKeyboard();
                break;
            case Keyboard.KEYCODE_DONE: //下一个/完成
                // Done before the plate is complete keeps the keyboard open instead of passing
                // done on.
                if (!isDone()) {
                    showKeyboard();
                    return true;
                }
                break;
        }
        if (onEditorActionListener != null) {
            onEditorActionListener.onEditorAction(v, actionId, event);
        }
        return true;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Each cursor move swaps the keyboard layout for the one getKeyview gives at the new start
        // position.
        if (mKeyboardUtil != null) {
            mKeyboardUtil.setKeyboard(getKeyview(selStart));
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Runs only in custom keyboard mode. It ends by calling afterTextChanged, which here is a
        // plain method of this class and not a TextWatcher callback.
        if (showSoftInput) {
            return;
        }
        //粘贴或輸入时都只有before为0，粘贴时start为0，输入start大于等于1  删除时只有before大于等于1；
        if (before == 0) {
            // A multi-character insertion whose second character is not a letter is removed by
            // deleting the first count characters. This does not apply to farm plates or when the
            // prefix has two or more characters.
            if (getPlateType() != PlateType.TYPE_FARM && (TextUtils.isEmpty(prefix) || prefix.length() < 2) && count > 1
                    && !Pattern.matches("[A-Z]", getEditableText().subSequence(1, 2))) {
                this.getEditableText().delete(before, count);
                return;
            } else if (start == 0 && count > 0 && !Pattern.compile("^[^A-Z][A-Z0-9]+$").matcher(text).matches()) {
                this.preOffset = count - 1;
            }
        } else {
            if (count == 0) {
                // Deleting the character at preOffset also deletes the lead before it, e.g. with
                // preOffset 1, deleting position 1 removes position 0 too. That nested delete
                // calls back here with start 0 and resets preOffset.
                if (before > 0 && start == preOffset && preOffset > 0) { //删除时连同前面的偏移部分一起删除
                    this.getEditableText().delete(start - preOffset, start);
                    return;
                } else if (start == 0) {
                    this.preOffset = 0;
                }
            }
        }
        afterTextChanged(getEditableText());
    }

    /**
     * Checks the text against maxLength and the type's rules. When the text breaks them, the
     * character before the cursor and any selection are removed, undoing the last keystroke.
     */
    public void afterTextChanged(Editable edit) {
        // Farm plates allow 7 characters when position 1 is a letter and 8 otherwise; this is
        // checked once more than two characters exist.
        if (getPlateType() == PlateType.TYPE_FARM && edit.length() > 2) {
            maxLength = Pattern.matches("[A-Z]", getEditableText().subSequence(1, 2)) ? 7 : 8;
        }
        // With maxLength -1 this stays false, but isDone() still returns true.
        isDone = edit.length() == maxLength;
        boolean valid = true;
        // Too long for the limit: a short toast names the limit and the new character is removed.
        if (maxLength > 0 && edit.length() > maxLength) {
            Toast.makeText(getContext(), "当前号牌类型最多输入" + maxLength + "位", Toast.LENGTH_SHORT).show();
            valid = false;
        } else {
            switch (getPlateType()) {
                case PlateType.TYPE_FARM: {
                    getEditableText().length();
                    break;
                }
                case PlateType.TYPE_GREEN: {
                    // Same green rule as in setPlateType: a letter at position 1, then D or F at
                    // position 2.
                    if (getEditableText().length() > 1 && (!Pattern.matches("[A-Z]", getEditableText().subSequence(1, 2)) || getEditableText().length() > 2 && !Pattern.matches("[DF]", getEditableText().subSequence(2, 3)))) {
                        valid = false;
                    }
                    break;
                }
                case PlateType.TYPE_YELLOW_GREEN: {
                    if (getEditableText().length() > 1 && (!Pattern.matches("[A-Z]", getEditableText().subSequence(1, 2)) || getEditableText().length() > 7 && !Pattern.matches("[DF]", getEditableText().subSequence(7, 8)))) {
                        valid = false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (!valid) {
            // E.g. with the cursor at 8 after typing past a limit of 7, this deletes (7, 8); at
            // cursor 0 it deletes from 0 to the selection end.
            int start = 0;
            if (getSelectionStart() > 0) {
                start = getSelectionStart() - 1;
            }
            edit.delete(start, getSelectionEnd());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The suffix is not part of the text. It is painted right-aligned inside the right
        // padding, on the text baseline, with the text's own paint.
        if (TextUtils.isEmpty(suffix)) {
            return;
        }
        float startX = getWidth() - getPaint().measureText(suffix) - getPaddingRight();//所有填充都要移出
        canvas.drawText(suffix, startX, getBaseline(), getPaint());
    }

    /**
     * 返回键盘样式的资源id
     **/
    private int getKeyview(int index) {
        // Maps a cursor position to a keyboard layout; letter_num is the default for any position
        // not matched below.
        int keyboardRes = R.xml.keyboard_plate_letter_num;
        // Position 0 gets the area keyboard, or the number keyboard when the suffix equals the
        // single character compared here.
        if (index == 0) {
            if (!TextUtils.isEmpty(suffix) && suffix.equals("使")) {
                keyboardRes = R.xml.keyboard_plate_num;
            } else {
                keyboardRes = R.xml.keyboard_plate_area;
            }
        } else if (plateType == PlateType.TYPE_XINCHE) {
            keyboardRes = R.xml.keyboard_plate_letter_num;
        } else if (index == 1) {
            if (!TextUtils.isEmpty(prefix) && prefix.equals("使")) {
                keyboardRes = R.xml.keyboard_plate_letter_num;
            } else if (!TextUtils.isEmpty(suffix) && suffix.equals("使")) {
                keyboardRes = R.xml.keyboard_plate_num;
            } else {
                // Farm and black plates without a multi-character lead take letters or digits at
                // position 1; other cases use letter_1.
                if (preOffset <= 0 && (getPlateType() == PlateType.TYPE_FARM || getPlateType() == PlateType.TYPE_BLACK)) {
                    keyboardRes = R.xml.keyboard_plate_letter_num;
                } else {
                    keyboardRes = R.xml.keyboard_plate_letter_1;
                }
            }
        } else if (index == 2) {
            if (getPlateType() == PlateType.TYPE_FARM) {
                // Reads the character at position 1, just before the cursor.
                String str = getText().subSequence(index - 1, index).toString();
                Pattern mPattern = Pattern.compile("[0-9]");
                secondIsNum = mPattern.matcher(str).matches();
                if (secondIsNum) {//如果第二位是数字，
                    keyboardRes = R.xml.keyboard_plate_num;//则第三位是纯数字键盘
                } else {
                    keyboardRes = R.xml.keyboard_plate_letter_num;
                }
            } else if (getPlateType() == PlateType.TYPE_GREEN) {
                // Green plates take D or F at position 2, matching the rule in afterTextChanged.
                keyboardRes = R.xml.keyboard_plate_letter_df;
            } else {
                keyboardRes = R.xml.keyboard_plate_letter_num;
            }
        } else if (index == 6) {
            if (getPlateType() != PlateType.TYPE_FARM && maxLength - 1 == index) {
                keyboardRes = R.xml.keyboard_plate_letter_num;
            }
        } else if (index == 7) {
            // Yellow-green plates take D or F at position 7.
            if (getPlateType() == PlateType.TYPE_YELLOW_GREEN) {
                keyboardRes = R.xml.keyboard_plate_letter_df;
            } else if (getPlateType() == PlateType.TYPE_FARM) {
                keyboardRes = R.xml.keyboard_plate_letter_num;
            } else if (maxLength - 1 == index) {
                keyboardRes = R.xml.keyboard_plate_letter_num;
            } else {
                keyboardRes = R.xml.keyboard_plate_letter_num;
            }
        } else {
            keyboardRes = R.xml.keyboard_plate_letter_num;
        }
        return keyboardRes;
    }

    private void setShowSoftInput(boolean flag) {
        // Does nothing when the flag is unchanged. On SDK 10 or lower, the input type is set to
        // TYPE_NULL. Above that, both method names are tried through reflection, each failure
        // ignored, so whichever exists decides whether focus shows the system keyboard.
        if (showSoftInput == flag) {
            return;
        }
        showSoftInput = flag;
        if (Build.VERSION.SDK_INT <= 10) {
            setInputType(InputType.TYPE_NULL);
        } else {
            try {
                Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus",
                        new Class[]{boolean.class});
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(this, flag);
            } catch (Exception e) {
            }

            try {
                Method setSoftInputShownOnFocus = EditText.class.getMethod("setSoftInputShownOnFocus",
                        new Class[]{boolean.class});
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(this, flag);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 删除选中内容
     **/
    private void deleteText(int start, int end) {
        Editable ea = getEditableText();
        // Skips empty text and a start of -1, which onEditorAction produces when the cursor is at
        // 0.
        if (ea != null && ea.length() > 0 && start > -1) {
            ea.delete(start, end);
        }
    }
}
