/*
 * Replaces the system soft keyboard for one EditText with an on-screen KeyboardView whose keys
 * come from a Keyboard XML resource. It either toggles the visibility of a caller-supplied
 * KeyboardView's parent, or inflates a default layout and adds it to, or removes it from, the
 * bottom of the Activity's content area. The four-argument initKeyboard must run before any other
 * call, since it sets the root views, the KeyboardView and the InputMethodManager that showing,
 * hiding and switching layouts rely on. Key events come back through the listener methods and are
 * turned into edits at the EditText's caret or selection.
 */
package com.qs.baseframe.utils;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.qs.baseframe.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 键盘工具类
 */
public class KeyboardUtil implements KeyboardView.OnKeyboardActionListener {
    /**
     * The view actually shown and hidden: the supplied KeyboardView's parent, or the inflated
     * default layout.
     */
    private View mKeyboardLayout;
    private KeyboardView mKeyboardView;//键盘
    private Keyboard mKeyboard;//键盘内容
    private EditText mEditText;//关联的输入框
    private Context mContext;//上下文
    private ViewGroup mRootView;
    private ViewGroup mContentView;
    /**
     * Starts at 0, so the first setKeyboard call with a nonzero res always loads a layout.
     */
    private int mLastKeyboardRes;
    private boolean isShowing = false;
    /**
     * True when mKeyboardLayout is inflated here and added or removed on show/hide; false when
     * visibility is toggled instead.
     */
    private boolean useDefaultKeyboard = false;
    /**
     * Gets every inserted string; 5 is only the initial capacity, not a limit.
     */
    private ArrayList<String> mInputHistorys = new ArrayList<>(5);
    private InputMethodManager imm;
    /**
     * Set for the length of onKey so a nested key event during onEditorAction is dropped.
     */
    private boolean onKeyProcessing = false;

    /**
     * 构造函数 将界面中点击事件交给KeyboardView处理
     * @param pActivity              上下文
     * @param pEditText              输入框
     * @param pKeyboardLayoutRes     键盘布局Res
     * @param pKeyboardView          自定义键盘View
     */
    public KeyboardUtil(Activity pActivity, EditText pEditText, int pKeyboardLayoutRes,KeyboardView pKeyboardView) {

        // A supplied view's parent becomes the shown/hidden layout; a null view falls through to
        // inflating the default layout.
        if (pKeyboardView != null && pKeyboardView.getParent() != null) {
            mKeyboardLayout = (View) pKeyboardView.getParent();
            useDefaultKeyboard = false;
        }

        if (pKeyboardView == null) {
            initKeyboard(pActivity, pEditText, pKeyboardLayoutRes);
        } else {
            initKeyboard(pActivity, pEditText, pKeyboardLayoutRes, pKeyboardView);
        }
    }

    /**
     * 构造函数 将界面中点击事件交给KeyboardView处理
     *
     * @param pActivity              上下文
     * @param pEditText              输入框
     * @param pKeyboardLayoutRes     键盘布局Res
     */
    public KeyboardUtil(Activity pActivity, EditText pEditText, int pKeyboardLayoutRes) {
        initKeyboard(pActivity, pEditText, pKeyboardLayoutRes);
    }

    /**
     * 使用默认键盘布局初始化
     *
     * @param pActivity          context
     * @param pEditText          输入框
     * @param pKeyboardLayoutRes 默认键盘样式res
     */
    public KeyboardUtil initKeyboard(Activity pActivity, EditText pEditText, int pKeyboardLayoutRes) {
        LayoutInflater inflater = (LayoutInflater) pActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // On the first call mRootView is still null, because the four-argument overload sets it
        // afterwards; the layout is not attached here, and showKeyboardInternal adds it with
        // explicit layout params.
        mKeyboardLayout = inflater.inflate(R.layout.layout_keyboard, mRootView, false);
        KeyboardView keyboardView = (KeyboardView) mKeyboardLayout.findViewById(R.id.keyboard_view);
        useDefaultKeyboard = true;
        return initKeyboard(pActivity, pEditText, pKeyboardLayoutRes, keyboardView);
    }

    /**
     * 初始化键盘
     * @param pActivity          context
     * @param pEditText          输入框
     * @param pKeyboardLayoutRes 键盘样式res
     * @param pKeyboardView      键盘View
     */
    public KeyboardUtil initKeyboard(Activity pActivity, EditText pEditText, int pKeyboardLayoutRes, KeyboardView pKeyboardView) {
        this.mContext = pActivity;
        this.mEditText = pEditText;
        this.mRootView = (ViewGroup) pActivity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the Activity's own layout;
        // showKeyboardInternal checks whether it is a RelativeLayout.
        this.mContentView = (ViewGroup) mRootView.getChildAt(0);
        this.mKeyboardView = pKeyboardView;

        setKeyboard(pKeyboardLayoutRes);

        mKeyboardView.setEnabled(true);
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(this);

        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        return this;
    }

    /**
     * 设置键盘模式
     * @param pKeyboardLayoutRes 键盘样式res
     */
    public KeyboardUtil setKeyboard(int pKeyboardLayoutRes) {
        // Asking for the current res again skips rebuilding the Keyboard from XML and resetting
        // the view.
        if (pKeyboardLayoutRes == mLastKeyboardRes){
            return this;
        }
        mKeyboard = null;
        mKeyboard = new Keyboard(mContext, pKeyboardLayoutRes);
        mKeyboardView.setKeyboard(mKeyboard);
        mLastKeyboardRes = pKeyboardLayoutRes;

        return this;
    }

    public boolean isShowing(){
        return isShowing;
    }

    /**
     * 显示键盘
     */
    public KeyboardUtil showKeyboard() {
        // The result is taken as whether the system input method was showing; if so the custom
        // keyboard appears after 350 ms, letting the system one go away first, otherwise on the
        // next loop pass.
        boolean softInputVisible = imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboardInternal();
            }
        }, softInputVisible ? 350 : 0);

        return this;
    }

    private void showKeyboardInternal(){
        // Checked inside the posted runnable because two quick showKeyboard calls post two
        // runnables; without it the default layout would be added twice, which addView rejects for
        // a view that already has a parent.
        if (isShowing){
            return;
        }

        if (!useDefaultKeyboard) {
            mKeyboardView.setVisibility(View.VISIBLE);
            mKeyboardLayout.setVisibility(View.VISIBLE);
        } else {
            // A RelativeLayout root gets the keyboard as a bottom-aligned child; any other root
            // leaves the keyboard in the content FrameLayout with bottom gravity, drawn over the
            // content.
            if (mContentView instanceof RelativeLayout) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mContentView.addView(mKeyboardLayout, lp);
            } else {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;
                mRootView.addView(mKeyboardLayout, lp);
            }
        }

        isShowing = true;

        // Keeps the EditText focused so its caret stays where keys will insert.
        mEditText.requestFocusFromTouch();
    }

    /**
     * Returns true only if a keyboard was actually hidden; false when it was not showing or, in
     * default mode, the layout is not attached.
     */
    public boolean hideKeyboard() {
        if (!useDefaultKeyboard) {
            if (mKeyboardView != null && isShowing()) {
                mKeyboardView.setVisibility(View.GONE);
                mKeyboardLayout.setVisibility(View.GONE);
                isShowing = false;
                return true;
            }
        } else if (mKeyboardLayout != null && mKeyboardLayout.getParent() != null && isShowing) {
            ViewGroup parent = (ViewGroup) mKeyboardLayout.getParent();
            parent.removeView(mKeyboardLayout);
            isShowing = false;
            return true;
        }
        return false;
    }

    public void disableShowSoftInput() {
        // API 10 and lower get TYPE_NULL; newer levels instead try both method names by
        // reflection, each in its own try so a missing one does not stop the other.
        if (Build.VERSION.SDK_INT <= 10) {
            mEditText.setInputType(InputType.TYPE_NULL);
        } else {
            try {
                // getMethod finds only public methods; a name absent on the running platform
                // throws, and that is ignored.
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[]{Boolean.TYPE});
                method.setAccessible(true);
                method.invoke(mEditText, false);
            } catch (Exception e) {
            }

            try {
                Method method = EditText.class.getMethod("setSoftInputShownOnFocus", new Class[]{Boolean.TYPE});
                method.setAccessible(true);
                method.invoke(mEditText, false);
            } catch (Exception e) {
            }
        }
    }

    private void insertText(CharSequence insertSequence, int from, int offset) {
        // The range from..from+offset is replaced, so offset 0 is a plain insert at from.
        mEditText.getEditableText().replace(from, offset + from, insertSequence);
        mInputHistorys.add(insertSequence.toString());
    }

    private void deleteText(int from, int to) {
        Editable editable = mEditText.getEditableText();
        if (editable != null) {
            // Deletes the range from..to only when there is text and from is not negative.
            if (editable.length() > 0 && from > -1) {
                editable.delete(from, to);
            }
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Paired with the reset at the end, so a nested call from onEditorAction cannot edit the
        // text twice.
        if (onKeyProcessing) return;
        onKeyProcessing = true;
        // getSelectionStart is -1 when the EditText has no caret.
        int first = mEditText.getSelectionStart();
        int second = mEditText.getSelectionEnd();

        switch (primaryCode) {
            // 收回键盘
            case Keyboard.KEYCODE_CANCEL:
                hideKeyboard();
                mEditText.onEditorAction(primaryCode);
                break;
            // 不处理
            case Keyboard.KEYCODE_ALT:
                break;
            // Delete edits no text here; the code is forwarded as the editor action id, like
            // Cancel and Done.
            case Keyboard.KEYCODE_DELETE:
                mEditText.onEditorAction(primaryCode);
                break;
            // 完成键
            case Keyboard.KEYCODE_DONE:
                hideKeyboard();
                mEditText.onEditorAction(primaryCode);
                break;
            default:
                // 填入
                if (primaryCode > 0) {
                    // Text "abc" with selection 1..3 and key 'x' replaces "bc" giving "ax"; no
                    // caret appends at the end; a collapsed caret inserts at its position.
                    if(first < 0){
                        insertText(String.valueOf(((char) primaryCode)), mEditText.getText().length(), 0);
                    }else if(second > first){
                        insertText(String.valueOf(((char) primaryCode)), first, second - first);
                    }else {
                        insertText(String.valueOf(((char) primaryCode)), second, 0);
                    }
                }
                break;
        }

        onKeyProcessing = false;
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
        int first = mEditText.getSelectionStart();
        int second = mEditText.getSelectionEnd();
        // Same caret rules as onKey but for a whole string, and without the onKeyProcessing guard.
        if(first < 0){
            insertText(text, mEditText.getText().length(), 0);
        }else if(second > first){
            insertText(text, first, second - first);
        }else {
            insertText(text, second, 0);
        }
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeUp() {
    }

}
