/*
 * Builds a sign-in or sign-up form inside this layout and keeps its submit button enabled only
 * while the fields pass their checks. init inflates the layout, wires filters and listeners, then
 * branches by mode into initSignIn or initSignUp. Input filters drop characters that LoginUtil
 * disallows, text watchers recompute password quality and button state, and focus changes swap or
 * clear error popups. prevPasswordStatus is the shared state that isPasswordOk reads, and
 * submission is reported to the LoginFormListener.
 */
package com.obnetra.android.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.LoginUtil;
import com.obnetra.android.utilities.LoginUtil.EmailStatus;
import com.obnetra.android.utilities.LoginUtil.PasswordStatus;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginForm extends LinearLayout{
    
    /**
     * Upper bound applied through InputFilter.LengthFilter to username and password, and to email
     * in sign-up; longer input is cut as it is typed or pasted.
     */
    public static final int MAX_CHARS = 40;
    
    public final static String TAG = LoginForm.class.getSimpleName();

    /**
     * Values stored in mode by init; isSignUp and isSignIn compare against them, so any other
     * value skips both the sign-in and the sign-up set-up.
     */
    public final static int MODE_SIGNUP = 1;
    public final static int MODE_SIGNIN = 0;

    /**
     * Last computed password quality; isPasswordOk accepts the password only while this is PWD_OK.
     * It is recomputed on each sign-up password edit and fixed to PWD_OK by initSignIn.
     */
    private PasswordStatus prevPasswordStatus = PasswordStatus.PWD_SHORT;
    /**
     * Starts as EMAIL_SHORT and becomes EMAIL_OK once the email filter accepts any character;
     * emailFocusChanged reads it.
     */
    private EmailStatus prevEmailStatus = EmailStatus.EMAIL_SHORT;

    private int mode;

    private TextView label;
    private TextView email;
    private EditText password;
    private EditText username;

    private Button submitButton;
    private TextView joiningToQikView;
    private CheckBox enableContactsSyncBox;

    private LoginFormListener listener;
    private Context context;

    /**
     * Each flag is true while the matching field shows an invalid-symbol error, so leaving the
     * field can replace or clear that error.
     */
    private boolean emailUnresolvedSymbolShown = false;
    private boolean usernameUnresolvedSymbolShown = false;
    private boolean passwordUnresolvedSymbolShown = false;

    public LoginForm(Context context) {
        super(context);
        this.context = context;
    }

    public LoginForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Rejects a whole inserted chunk when any character fails LoginUtil's email symbol check:
     * returning an empty string drops the insertion, while returning null keeps it as typed. A
     * deletion has an empty range, so the loop is skipped and it passes.
     */
    private InputFilter emailFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            
            for (int i = start; i < end; i++) {
                if(!LoginUtil.isEmailSymbolValid(Character.toString(source.charAt(i)))) {
                    emailUnresolvedSymbolShown = true;
                    redrawEmailError(getResources().getString(R.string.login_email_invalid_status));
                    return "";
                }
                // Each accepted character clears the flag, so it stays true only when the latest
                // insertion was rejected.
                emailUnresolvedSymbolShown = false;
                prevEmailStatus = EmailStatus.EMAIL_OK;
            }
            return null;
        }
    };

    private InputFilter usernameFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!LoginUtil.isUsernameSymbolValid(Character.toString(source.charAt(i)))) {
                    usernameUnresolvedSymbolShown = true;
                    redrawUsernameError(getResources().getString(R.string.login_invalid_symbol));
                    return "";
                }
                usernameUnresolvedSymbolShown = false;
            }
            return null;
        }
    };

    /**
     * Drops insertions that contain a disallowed password symbol. It never clears
     * passwordUnresolvedSymbolShown; checkPassword resets that flag instead.
     */
    private InputFilter passwordFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!LoginUtil.isPasswordSymbolValid(Character.toString(source.charAt(i)))) {
                    passwordUnresolvedSymbolShown = true;
                    redrawPasswordError(getResources().getString(R.string.login_pwd_invalid_symbol));
                    return "";
                }
            }
            return null;
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs before afterTextChanged, so prevPasswordStatus is already fresh when
            // updateSubmitButton reads it through isPasswordOk.
            if (isSignUp())
                checkPassword();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            updateSubmitButton();
        }
    };

    private TextWatcher usernameWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable arg0) {
            // The password is re-rated here only when its last status was PWD_EQUALS_USERNAME. For
            // example, with password alex, changing username alex to alexa re-runs checkPassword,
            // so that error can go away.
            if (isSignUp()
                    && prevPasswordStatus == PasswordStatus.PWD_EQUALS_USERNAME) {
                checkPassword();
            }
            updateSubmitButton();
        }
    };

    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // In dev builds typing "@@" fills the form with test data
            if(QikUtil.isDev() && "@@".equals(s.toString())) {
                // fillWithRandomData sets the email text again, which re-enters this watcher with
                // text that no longer matches, so the button update still happens.
                fillWithRandomData();
            } else updateSubmitButton();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
    };

    /**
     * One listener is shared by the email, password and username fields and dispatches by
     * comparing the view against the stored field references.
     */
    private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (view == email) {
                emailFocusChanged(hasFocus);
            } else if (view == password) {
                passwordFocusChanged(hasFocus);
            } else if (view == username) {
                usernameFocusChanged(hasFocus);
            }
        }
    };

    private void emailFocusChanged(boolean hasFocus) {
            // On leaving an invalid address, the generic incorrect-field error replaces any symbol
            // error. On leaving a valid one, a symbol error left from a rejected keystroke is
            // cleared.
            if (!hasFocus && !isEmailOk()) {
                email.setError(String.format(getResources().getString(R.string.Registration_List_Incorrect_Field),
                        getResources().getString(R.string.Registration_List_Field_Name_EMail)));
            } else if (!hasFocus && emailUnresolvedSymbolShown && prevEmailStatus == EmailStatus.EMAIL_OK) {
                email.setError(null);
            }
    }

    private void passwordFocusChanged(boolean hasFocus) {
        
        if (!hasFocus) {
            // Swaps a lingering invalid-symbol message for the quality message of the last checked
            // status; for PWD_OK that text is null, which clears the error.
            if (passwordUnresolvedSymbolShown) {
                redrawPasswordError(getPasswordErrorText(prevPasswordStatus));
            } 
        }
    }

    private void usernameFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            if (usernameUnresolvedSymbolShown) {
                username.setError(null);
            }
        }
    }

    private void checkPassword() {
        // The flag is cleared because the shown error is about to be replaced by a quality
        // message, or removed when the status is PWD_OK.
        passwordUnresolvedSymbolShown = false;
        prevPasswordStatus = LoginUtil.getPasswordQuality(getPassword(), getUsername());
        redrawPasswordError(getPasswordErrorText(prevPasswordStatus));
    }

    private void updateSubmitButton() {
        if (isAllFieldsOk()) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    public void initSignupForm(LoginFormListener listener) {
        init(MODE_SIGNUP, listener);
    }

    public void initSigninForm(LoginFormListener listener) {
        init(MODE_SIGNIN, listener);
    }

    /**
     * Must run before any getter, setter or check, because it inflates the layout and assigns the
     * field views that the other methods use.
     */
    public void init(final int mode, LoginFormListener listener) {
        inflate();

        this.mode = mode;
        this.listener = listener;

        label = (TextView) findViewById(R.id.title);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        submitButton = (Button) findViewById(R.id.sign_up_button);
        joiningToQikView = (TextView) findViewById(R.id.link_text);
        enableContactsSyncBox = (CheckBox) findViewById(R.id.enableContacsSync);
        enableContactsSyncBox.setVisibility(View.GONE);
        
        submitButton.setOnClickListener(submitListener);
        submitButton.setEnabled(false);
        
        username.setFilters(new InputFilter[] { 
                new InputFilter.LengthFilter(MAX_CHARS), 
                usernameFilter });
        username.setOnFocusChangeListener(focusChangeListener);
        username.addTextChangedListener(usernameWatcher);
        
        OnKeyListener ol = new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter pressed on the password field submits, and returning false lets the key
                // event continue on to the field.
                if (v == password && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitButton.performClick();
                }
                return false;
            }
        };
        
        password.setOnKeyListener(ol);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                }
                // Returns true for every editor action, so each action is consumed here; only
                // IME_ACTION_DONE triggers a submit.
                return true;
            }
        });
        password.setOnFocusChangeListener(focusChangeListener);
        password.addTextChangedListener(passwordWatcher);

        if (isSignIn()) {
            initSignIn();
        } else if (isSignUp()) {
            initSignUp();
        }
    }

    private boolean isSignUp() {
        return mode == MODE_SIGNUP;
    }

    private boolean isSignIn() {
        return mode == MODE_SIGNIN;
    }

    private void initSignIn() {
        // Sign-in skips the password symbol filter and the quality rules. The status is fixed to
        // PWD_OK before the username is filled, so isPasswordOk needs only a non-empty password
        // when the username watcher updates the button.
        password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                MAX_CHARS) });

        prevPasswordStatus = PasswordStatus.PWD_OK;
        username.requestFocus();
        // Setting the text fires usernameWatcher, which refreshes the button; with the password
        // still empty, the button stays disabled.
        username.setText(QikPreferences.getLastUser());
        
        // email here is the view looked up in inflate; sign-in hides it and isAllFieldsOk leaves
        // it out.
        email.setVisibility(View.GONE);
        label.setText(R.string.login_form_login);
        submitButton.setText(R.string.login_form_login);
        
        String forgotPwd = getString(R.string.forgot_your_password);
        joiningToQikView.setText(forgotPwd);
        
        float size = joiningToQikView.getTextSize();
        
        joiningToQikView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size * 1.1f);
        
        joiningToQikView.setLinkTextColor(getResources().getColor(R.color.login_link_color));
      

        // Returning an empty string makes Linkify use the scheme argument alone as the link
        // target, so the link points exactly at the forgot-password link resource.
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {

            @Override
            public String transformUrl(Matcher matcher, String url) {
                return "";
            }
          };
          
       
          Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
            @Override
            public boolean acceptMatch(CharSequence s, int start, int end) {
                return true;
            }
          };
          
          // The quoted pattern matches the whole forgot-password text literally, so all of that
          // text becomes one link.
          Linkify.addLinks(joiningToQikView,
                  Pattern.compile(Pattern.quote(forgotPwd)),
                  getString(R.string.forgot_your_password_link),
                  matchFilter, 
                  transformFilter);
    }
    
    /**
     * Reached from the email watcher in dev builds; each setText fires that field's watchers, so
     * the button state is recomputed.
     */
    public void fillWithRandomData(){
        email.setText(getRandomEmail());
        username.setText(getRandomUsername());
        password.setText(getRandomPassword());
    }
    
    private String getRandomEmail(){
        int local = 3;
        int domain = 5;
        return StringUtils.getRandomString(local, domain) + "@" +
               StringUtils.getRandomString(local, domain) + ".com";
    }
    
    private String getRandomUsername(){
        return StringUtils.getRandomString(5, 10);
    }
    
    private String getRandomPassword() {
        return "qwerty11";
    }
    
    /**
     * Sign-up fetches email again, focuses it, and adds the email and password symbol filters
     * after the length limit, so characters outside LoginUtil's sets cannot be typed.
     */
    private void initSignUp() {
        email = (TextView) findViewById(R.id.email);
        email.requestFocus();
        email.setFilters(new InputFilter[] { 
                new InputFilter.LengthFilter(MAX_CHARS),
                emailFilter });
        email.setOnFocusChangeListener(focusChangeListener);
        email.addTextChangedListener(emailWatcher);
        password.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(MAX_CHARS),
                passwordFilter });
        
        // The box is shown only in the M2M application but is checked in every sign-up form, so
        // isContactsSyncEnabled reports true unless the user unticks it.
        if(QikUtil.isM2MApplication()) enableContactsSyncBox.setVisibility(View.VISIBLE);
        enableContactsSyncBox.setChecked(true);
        
        String termsTitle = getString(R.string.qtn_terms_of_service);
        String privacyTitle = getString(R.string.qtn_privacy_policy);

        String joiningText = getString(R.string.qtn_signup_joining_string, termsTitle, privacyTitle);
        
        joiningToQikView.setText(joiningText);
        joiningToQikView.setLinkTextColor(getResources().getColor(R.color.login_link_color));

        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {

            @Override
            public String transformUrl(Matcher matcher, String url) {
                return "";
            }
          };
          
       
          Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
            @Override
            public boolean acceptMatch(CharSequence s, int start, int end) {
                return true;
            }
          };
          
          // Each title is compiled as a pattern and linked with the empty transform, so its target
          // is exactly the matching link resource string.
          Linkify.addLinks(joiningToQikView,
                  Pattern.compile(termsTitle),
                  getString(R.string.qtn_terms_of_service_link),
                  matchFilter, 
                  transformFilter);
          
          Linkify.addLinks(joiningToQikView,
                  Pattern.compile(privacyTitle),
                  getString(R.string.qtn_privacy_policy_link),
                  matchFilter, 
                  transformFilter);        
    }

    /**
     * Inflates login_form with this form as the parent, then caches the views that both modes
     * need.
     */
    private void inflate() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.login_form, this);

        email = (EditText) findViewById(R.id.email);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        submitButton =  (Button)findViewById(R.id.sign_up_button);
    }

    public void setSubmitButtonClickable(boolean clickable) {
        submitButton.setClickable(clickable);
    }

    /**
     * Clicks are ignored unless the button is both enabled and clickable. Clickability is dropped
     * before the listener is notified, so repeated taps submit once until the caller calls
     * setSubmitButtonClickable(true).
     */
    OnClickListener submitListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (submitButton.isEnabled() && submitButton.isClickable()) {
                setSubmitButtonClickable(false);
                listener.onFormSubmitted();
            }
        }
    };

    public interface LoginFormListener {
        public void onFormSubmitted();

        public void onInvalidInput();
    }

    private String getString(int resId, Object...formatArgs){
        return QikApp.context().getString(resId, formatArgs);
    }
    
    // Alternating trailing space / no-break space makes each error text differ so it is redrawn
    private int emailCtr = 0;
    /**
     * A null message clears the error and leaves emailCtr unchanged; three non-null calls append a
     * space, a no-break space, then a space again.
     */
    private void redrawEmailError(String msg) {
        if (msg != null) {
            msg += (emailCtr++ % 2 == 0) ? ' ' : '\u00A0';
        }
        email.setError(msg);
    }

    private int usernameCtr = 0;
    private void redrawUsernameError(String msg) {
        if (msg != null) {
            msg += (usernameCtr++ % 2 == 0) ? ' ' : '\u00A0';
        }
        username.setError(msg);
    }

    private int passwordCtr = 0;

    private void redrawPasswordError(String msg) {
        if (msg != null) {
            msg += (passwordCtr++ % 2 == 0) ? ' ' : '\u00A0';
        }
        password.setError(msg);
    }

    /**
     * Maps each failing status to its message resource. PWD_OK, like any status not listed, keeps
     * res at 0 and yields null, which the redraw methods pass on to clear the error.
     */
    private String getPasswordErrorText(final PasswordStatus status) {

        int res = 0;

        if (status == PasswordStatus.PWD_SHORT) {
            res = R.string.login_pwd_too_short;
        } else if (status == PasswordStatus.PWD_EQUALS_USERNAME) {
            res = R.string.login_pwd_different_from_username;
        } else if (status == PasswordStatus.PWD_ONLY_CHARS) {
            res = R.string.login_pwd_need_digit_or_symbol;
        } else if (status == PasswordStatus.PWD_ONLY_DIGITS) {
            res = R.string.login_pwd_need_char_or_symbol;
        } else if (status == PasswordStatus.PWD_ONLY_SYMBOLS) {
            res = R.string.login_pwd_need_digit_or_char;
        } else if (status == PasswordStatus.PWD_OK) {
        }

        if (res == 0)
            return null;

        return getResources().getString(res);
    }

    public String getEmail() {
        return email.getText().toString();
    }

    public String getUsername() {
        return username.getText().toString();
    }

    public String getPassword() {
        return password.getText().toString();
    }

    private boolean isAllFieldsOk() {
        // Sign-up needs all three fields to be valid; sign-in checks only the password and the
        // username.
        if (isSignUp()) {
            if (!isPasswordOk() || !isUsernameOk() || !isEmailOk()) {
                return false;
            }
        } else if (!isPasswordOk() || !isUsernameOk()) {
            return false;
        }

        return true;
    }

    public boolean isEmailOk() {
        return isEmailNotEmpty() && LoginUtil.isEmailValid(getEmail());
    }

    public boolean isUsernameOk() {
        return isUsernameNotEmpty();
    }

    public boolean isPasswordOk() {
        // Reads the cached status rather than re-rating the text, so it reflects the last
        // checkPassword run in sign-up.
        return isPasswordNotEmpty() && prevPasswordStatus == PasswordStatus.PWD_OK;
    }

    public boolean isEmailEmpty() {
        return email.length() <= 0;
    }

    public boolean isEmailNotEmpty() {
        return !isEmailEmpty();
    }

    public boolean isPasswordEmpty() {
        return password.length() <= 0;
    }

    public boolean isPasswordNotEmpty() {
        return !isPasswordEmpty();
    }

    public boolean isUsernameEmpty() {
        return username.length() <= 0;
    }

    public boolean isUsernameNotEmpty() {
        return !isUsernameEmpty();
    }

    /**
     * Fires passwordWatcher, so in sign-up the empty password is re-rated, and in either mode the
     * button turns off.
     */
    public void clearPassword() {
        password.setText("");
    }

    public void setUsername(String name) {
        username.setText(name);
    }

    public void setPassword(String password_str) {
        password.setText(password_str);
    }
    
    public boolean isContactsSyncEnabled(){
        return enableContactsSyncBox.isChecked();
    }
}
