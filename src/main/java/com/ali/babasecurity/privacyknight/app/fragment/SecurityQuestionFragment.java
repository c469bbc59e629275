/*
 * Screen that either saves a chosen security question with its answer or checks a typed answer
 * against the saved one, depending on the mode given to the constructor. Mode 3 shows only the
 * saved question and compares the answer. Mode 1 stores the question index and the answer. The
 * confirm button runs the checks in order: question chosen, answer non-empty, length limit, then
 * the mode action. Each check can highlight an underline, show a hint and shake the field. The
 * soft keyboard is shown on resume and hidden on pause.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.SecurityQuestionActivity;
import com.ali.babasecurity.privacyknight.app.view.SpinnerView;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 安全问题页面，用于设置或验证安全问题。
 */
public final class SecurityQuestionFragment extends BaseFragment {

    /**
     * Selects the confirm action: 1 saves the question and answer, 3 verifies the answer; other
     * values only run the input checks.
     */
    private int mode;

    private TextView        hintView;

    private TextView        errorHint;

    private SpinnerView     questionSpinner;

    private EditText        answerInput;

    private View            answerLine;

    private View            questionLine;

    /**
     * Source label sent with the creation event; it stays null for unknown place codes.
     */
    private String          place;

    private TextView        counter;

    /**
     * Length shown in the counter, capped at 50.
     */
    private int             answerLength = 0;

    private ScrollView      scrollView;

    private Animation       inputAnimation;

    private InputMethodManager  inputMethodManager;

    protected boolean       canClose = true;

    /**
     * Index into the question array; -1 means none chosen.
     */
    private int selectedQuestion = -1;

    public SecurityQuestionFragment() {
    }

    /**
     * Maps place codes 4, 5 and 6 to labels; any other code is logged and leaves place null.
     */
    @SuppressLint("ValidFragment")
    public SecurityQuestionFragment(int mode, int place) {
        this.mode = mode;
        switch (place) {
            case 4:
                this.place = "notification";
                break;
            case 5:
                this.place = "dialog";
                break;
            case 6:
                this.place = "setting";
                break;
            default:
                LogUtil.error("SecurityQuestionFragment", "unknow SECURITY_QUESTION_PLACE: " + place);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dr, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setCurrentFragment(this);
        inputAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ag);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // 安全问题列表
        questionSpinner = (SpinnerView) view.findViewById(R.id.tb);
        String[] questions = getResources().getStringArray(R.array.e);
        questionSpinner.setSpinnerData(questions);
        // 答案区域
        answerInput = (EditText) view.findViewById(R.id.te);
        // EditText焦点切换时，会直接跳到该EditText，效果类似于AutoScrollView
        scrollView = (ScrollView) view.findViewById(R.id.m4);
        // Thickens and recolours the answer underline while the field has focus, and restores it
        // when focus is lost.
        final View.OnFocusChangeListener underlineListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                try {
                    if (hasFocus) {
                        ViewGroup.LayoutParams layoutParams = answerLine.getLayoutParams();
                        layoutParams.height = (int) getResources().getDimension(R.dimen.ff);
                        answerLine.setLayoutParams(layoutParams);
                        answerLine.setBackgroundColor(getResources().getColor(R.color.ai));
                    } else {
                        ViewGroup.LayoutParams layoutParams = answerLine.getLayoutParams();
                        layoutParams.height = (int) getResources().getDimension(R.dimen.ax);
                        answerLine.setLayoutParams(layoutParams);
                        answerLine.setBackgroundColor(getResources().getColor(R.color.eq));
                    }
                } catch (Exception e) {
                    LogUtil.warn("SecurityQuestionFragment", e.toString());
                }
            }
        };
        // This registration is replaced by the listener set near the end, which calls this one
        // first.
        answerInput.setOnFocusChangeListener(underlineListener);
        // 验证模式下只显示已设置的问题
        if (mode == 3) {
            // In verify mode the saved question is shown and the spinner is locked; with nothing
            // saved, a toast appears and setup stops here, so the hint views, counter and confirm
            // button are not wired.
            int questionId = PrefsUtils.getIntOrMinusOne("pref.security_question_id");
            if (questionId == -1) {
                Toast.makeText(getActivity(), "没有设置密保问题", Toast.LENGTH_SHORT).show();
                return;
            }
            selectedQuestion = questionId;
            questionSpinner.setTextWithColor(questions[questionId], getResources().getColor(R.color.aq));
            questionSpinner.setSelectionMode(false);
        } else {
            // Outside verify mode the first question is preselected, so selectedQuestion starts at
            // a valid index.
            selectedQuestion = 0;
            questionSpinner.setTextWithColor(questions[0], getResources().getColor(R.color.aq));
        }
        // spinner选中监听
        questionSpinner.setOnItemSelectedListener(new SpinnerView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                selectedQuestion = position;
                // Picking a question clears any earlier "no question" highlight.
                updateQuestionHint(false);
            }
        });
        // 答案错误提示
        errorHint = (TextView) view.findViewById(R.id.tg);
        // 问题错误提示
        hintView = (TextView) view.findViewById(R.id.td);
        answerLine = view.findViewById(R.id.tf);
        questionLine = view.findViewById(R.id.tc);
        // 设置文字计数器
        counter = (TextView) view.findViewById(R.id.th);
        // Counter starts at 0 of 50, with both numbers formatted through the same string resource.
        counter.setText(String.format(getString(R.string.ex),0) + "/" +
                String.format(getString(R.string.ex), 50));

        answerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Ignores edits after detachment, when getString would fail.
                if (!isAdded()) return;
                // 输入时重置错误提示
                updateAnswerHint(false, R.string.kh);
                // 设置文字计数
                answerLength = answerInput.getText().length();
                // The count is capped for display only, e.g. 60 typed characters show as 50/50;
                // the confirm check is what rejects long answers.
                if (answerLength >= 50) {
                    answerLength = 50;
                }
                counter.setText(String.format(getString(R.string.ex), answerLength)
                        + "/" + String.format(getString(R.string.ex), 50));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // 确认按钮
        view.findViewById(R.id.lx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Stays null if the editable is null, which the isEmpty check below treats as
                // empty.
                String answer = null;
                if (answerInput.getText() != null) {
                    answer = answerInput.getText().toString();
                }
                // 验证安全问题
                if (selectedQuestion == -1) {
                    updateQuestionHint(true);
                } else if (TextUtils.isEmpty(answer)) {
                    updateAnswerHint(true, R.string.kh);
                } else if (mode != 3 && answer.length() > 50) {
                    updateAnswerHint(true, R.string.kf);
                } else if (mode == 1) {
                    // 创建密保
                    String curAnswer = PrefsUtils.getString("pref.security_question_answer");
                    // 创建密保需要打点创建来源，防止修改密保的时候也打该点
                    Map<String, String> params = new HashMap<>();
                    // 仅在首次设置密保时记录来源
                    if (!TextUtils.isEmpty(place) && TextUtils.isEmpty(curAnswer)) {
                        params.put("security_question_place", place);
                    }
                    // Saves the question index and then the answer before reporting result 2 and
                    // finishing.
                    PrefsUtils.getEditor().putInt("pref.security_question_id", selectedQuestion).apply();
                    PrefsUtils.putEncryptedString("pref.security_question_answer", answer).apply();
                    ((SecurityQuestionActivity)getActivity()).setResult(2, new Intent());
                    StatisticsFacade.trackEvent("create_security_question", params);
                    getActivity().finish();
                } else if (mode == 3) {
                    // 验证密保
                    boolean isEqual = answer.equals(PrefsUtils.getString("pref.security_question_answer"));
                    if (isEqual) {
                        ((SecurityQuestionActivity)getActivity()).setResult(1,
                                new Intent().putExtra("ConfirmResult", isEqual));
                        StatisticsFacade.trackEvent("validate_security_question");
                        getActivity().finish();
                    } else {
                        updateAnswerHint(true, R.string.km);
                    }
                }
            }
        });
        // Replaces the earlier focus listener, runs its underline logic, and on gaining focus
        // scrolls down 500 pixels so the field stays visible above the keyboard.
        answerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                underlineListener.onFocusChange(view, b);
                if (b) {
                    scrollView.scrollBy(0, 500);
                }
            }
        });
    }

    @Override
    public Menu inflateMenu(final MenuInflater inflater, final Menu menu) {
        return null;
    }

    /**
     * true draws the question underline thicker in the error colour, shows the hint and shakes the
     * spinner; false restores the thin underline, resets the colour and hides the hint.
     */
    private void updateQuestionHint(boolean shouldHighLight) {
        if (shouldHighLight) {
            ViewGroup.LayoutParams layoutParams = questionLine.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.ff);
            questionLine.setLayoutParams(layoutParams);
            questionLine.setBackgroundColor(getResources().getColor(R.color.cw));
            hintView.setVisibility(View.VISIBLE);
            questionSpinner.startAnimation(inputAnimation);
        } else {
            ViewGroup.LayoutParams layoutParams = questionLine.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.ax);
            questionLine.setLayoutParams(layoutParams);
            questionLine.setBackgroundColor(getResources().getColor(R.color.eq));
            hintView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both branches keep the answer underline at the thicker height; they differ in colour, hint
     * visibility and the shake animation, which runs only in the error branch.
     */
    private void updateAnswerHint(boolean shouldHighLight, int hintID) {
        if (shouldHighLight) {
            // 文本框抖动，提示字眼
            errorHint.setText(hintID);
            ViewGroup.LayoutParams layoutParams = answerLine.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.ff);
            answerLine.setLayoutParams(layoutParams);
            answerLine.setBackgroundColor(getResources().getColor(R.color.cw));
            errorHint.setVisibility(View.VISIBLE);
            answerInput.startAnimation(inputAnimation);
        } else {
            ViewGroup.LayoutParams layoutParams = answerLine.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.ff);
            answerLine.setLayoutParams(layoutParams);
            answerLine.setBackgroundColor(getResources().getColor(R.color.ai));
            errorHint.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the answer and forces the soft keyboard open each time the screen resumes.
        answerInput.requestFocus();
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard using the answer field's window token so it does not stay open after
        // leaving.
        inputMethodManager.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
    }

    @Override
    public Drawable getIcon() {
        return getDrawable2(R.drawable.j2);
    }

    @Override
    public String getTitle() {
        return getString(R.string.kl);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean isTitleHidden() {
        // Hides any open keyboard as a side effect, then defers to the base class for the real
        // answer.
        View view = getActivity().getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return super.isTitleHidden();
    }
}
