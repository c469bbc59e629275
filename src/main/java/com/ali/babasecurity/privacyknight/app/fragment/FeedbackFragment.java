/*
 * Drives a feedback screen where the user picks one of eight categories, chooses a type from a
 * dialog, types advice and contact details, and submits them with a menu action. Category taps go
 * through one shared listener that keeps at most one row highlighted and records its code in
 * categoryCode. When the fragment is created it asks for fine location permission, and either
 * directly or through onRequestPermissionsResult it stores the last known GPS fix in latitude and
 * longitude. On submit, the inputs are checked and then posted with device, app and location
 * details. On success the hosting activity is closed.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.dispatch.Dispatcher;
import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.dispatch.RequestTask;
import com.ali.babasecurity.dispatch.TaskResult;
import com.ali.babasecurity.dispatch.parse.ResponseParser;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.ContactUsActivity;
import com.ali.babasecurity.privacyknight.app.c.IconPairTable;
import com.ali.babasecurity.privacyknight.net.ApiEndpoints;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.NetworkUtils;

/**
 * 意见反馈
 */
public class FeedbackFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tag that onFailure uses when it logs the server error code, subcode and message.
     */
    static final String TAG = FeedbackFragment.class.getSimpleName();

    private View contactContainer;
    private EditText feedbackInput;
    private EditText contactInput;
    private View clearButton;

    /**
     * Loaded in onViewCreated from R.anim.ag.
     */
    private Animation animation;
    private InputMethodManager inputMethodManager;
    /**
     * Created once per view and shown while a submission is in flight. Both request callbacks
     * dismiss it, and onDestroyView dismisses it and then sets it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * The two watchers are kept in fields so that onDestroyView can detach the same instances it
     * attached.
     */
    private FeedbackWatcher feedbackWatcher;
    private ContactWatcher contactWatcher;

    /**
     * Eight tappable category rows. The shared click listener maps each row's view id to a
     * category number from 1 to 8.
     */
    private View categoryRow1,categoryRow2,categoryRow3,categoryRow4,categoryRow5,
            categoryRow6,categoryRow7,categoryRow8;
    private ImageView categoryIcon1,categoryIcon2,categoryIcon3,categoryIcon4,
            categoryIcon5,categoryIcon6,categoryIcon7,categoryIcon8;
    private TextView categoryLabel1,categoryLabel2,categoryLabel3,categoryLabel4,
            categoryLabel5,categoryLabel6,categoryLabel7,categoryLabel8;
    private View categoryCard1,categoryCard2,categoryCard3,categoryCard4,categoryCard5,
            categoryCard6,categoryCard7,categoryCard8;
    /**
     * Per-category indicator views. The listener makes the previously selected one INVISIBLE when
     * the selection moves.
     */
    private View categoryIndicator1,categoryIndicator2,categoryIndicator3,categoryIndicator4,
            categoryIndicator5,categoryIndicator6,categoryIndicator7,categoryIndicator8;
    private View.OnClickListener categoryClickListener;
    /**
     * Looked up by category number 1 to 8 to get each category's normalRes and selectedRes icon.
     */
    private IconPairTable iconPairTable;
    /**
     * Views of the most recent selection. They are reset to their normal look only when
     * selectedCategory is non-zero, so leftover references after a deselect do no harm.
     */
    private ImageView selectedIcon;
    private TextView selectedLabel;
    private View selectedIndicator;

    private boolean locationEnabled = true;
    /**
     * Empty when no category is chosen, otherwise "1" to "8". It is sent as the "category"
     * parameter and counts as input in the empty-form check.
     */
    private String categoryCode = "";
    private String pendingContact = "";
    private String pendingAdvice = "";
    /**
     * Zero means no category is selected. Values 1 to 8 match the row order and the keys used with
     * iconPairTable.
     */
    private int selectedCategory = 0;

    /**
     * Read-only style field: tapping it opens the type dialog, and its text is sent as productName
     * in front of the contact string.
     */
    EditText categoryInput;
    String[] typeNames;
    /**
     * Index of the checked dialog item. At -1 the dialog opens with nothing checked.
     */
    int selectedTypeIndex = -1;

    LocationManager locationManager;
    /**
     * Both stay 0 until a last known GPS fix is read. Without one the request carries "0.0" for
     * each.
     */
    double latitude = 0;
    double longitude = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Names shown in the single-choice dialog that fills categoryInput.
        typeNames = getContext().getResources().getStringArray(R.array.g);

        // If the system returns no location service, neither the permission request nor the
        // location read happens, and the coordinates stay 0.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        //验证是否许可权限
        if (locationManager != null){
            // 申请权限
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //说明已经获取到权限
                requestLocation();
            } else {
                //这个权限未定义,需要申请
                ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION }, 101);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bv, container, false);
    }

    /**
     * Binds every view, wires the category listener, the clear button and the text watchers, and
     * then calls the base implementation and registers this fragment as current.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.ag);

        // A single dialog instance is reused for every submission attempt from this view.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.jf));

        // This button and categoryInput both go to this fragment's onClick, which tells them apart
        // by view id.
        View connectUsButton = view.findViewById(R.id.j7);
        connectUsButton.setOnClickListener(this);

        categoryInput = (EditText) view.findViewById(R.id.kc);
        categoryInput.setOnClickListener(this);
        iconPairTable = new IconPairTable();

        categoryRow1 = view.findViewById(R.id.j8);
        categoryRow2 = view.findViewById(R.id.jc);
        categoryRow3 = view.findViewById(R.id.jh);
        categoryRow4 = view.findViewById(R.id.jm);
        categoryRow5 = view.findViewById(R.id.jr);
        categoryRow6 = view.findViewById(R.id.jw);
        categoryRow7 = view.findViewById(R.id.k1);
        categoryRow8 = view.findViewById(R.id.k6);

        categoryIcon1 = (ImageView) view.findViewById(R.id.j9);
        categoryIcon2 = (ImageView) view.findViewById(R.id.jd);
        categoryIcon3 = (ImageView) view.findViewById(R.id.ji);
        categoryIcon4 = (ImageView) view.findViewById(R.id.jn);
        categoryIcon5 = (ImageView) view.findViewById(R.id.js);
        categoryIcon6 = (ImageView) view.findViewById(R.id.jx);
        categoryIcon7 = (ImageView) view.findViewById(R.id.k2);
        categoryIcon8 = (ImageView) view.findViewById(R.id.k7);

        categoryLabel1 = (TextView) view.findViewById(R.id.j_);
        categoryLabel2 = (TextView) view.findViewById(R.id.je);
        categoryLabel3 = (TextView) view.findViewById(R.id.jj);
        categoryLabel4 = (TextView) view.findViewById(R.id.jo);
        categoryLabel5 = (TextView) view.findViewById(R.id.jt);
        categoryLabel6 = (TextView) view.findViewById(R.id.jy);
        categoryLabel7 = (TextView) view.findViewById(R.id.k3);
        categoryLabel8 = (TextView) view.findViewById(R.id.k8);

        // Example: tapping row 3 with nothing selected sets selectedCategory to 3, shows icon 3's
        // selectedRes in black, and sets categoryCode to "3". Tapping row 3 again restores its
        // normal icon and color, and sets selectedCategory to 0 and categoryCode to "".
        categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured before the switch overwrites selectedCategory, so that a second tap on
                // the same row can be detected as a toggle-off.
                int lastCategory = selectedCategory;
                int currentCategory = v.getId();
                //先解除之前的选择状态
                if (selectedCategory != 0 && selectedIcon != null && selectedLabel != null && selectedIndicator != null){
                    selectedIcon.setImageResource(iconPairTable.pairs.get(selectedCategory).normalRes);
                    selectedLabel.setTextColor(getActivity().getResources().getColor(R.color.bl));
                    selectedIndicator.setVisibility(View.INVISIBLE);
                }
                switch (currentCategory){
                    case R.id.j8: {
                        selectedCategory = 1;
                        selectedIcon = categoryIcon1;
                        selectedLabel = categoryLabel1;
                        selectedIndicator = categoryIndicator1;
                        // Same row tapped twice: the row goes back to normal and the selection is
                        // cleared instead of chosen.
                        if (lastCategory == selectedCategory){
                            categoryIcon1.setImageResource(iconPairTable.pairs.get(selectedCategory).normalRes);
                            categoryLabel1.setTextColor(getActivity().getResources().getColor(R.color.bl));
                            selectedCategory = 0;
                            categoryCode = "";
                        } else {
                            // Newly chosen row: it gets its highlighted icon and black text, and
                            // categoryCode becomes this row's number.
                            categoryIcon1.setImageResource(iconPairTable.pairs.get(selectedCategory).selectedRes);
                            categoryLabel1.setTextColor(Color.BLACK);
                            categoryCode = "1";
                        }
                        break;
                    }
                    case R.id.jc: {
                        selectedCategory = 2;
                        selectedIcon = categoryIcon2;
                        selectedLabel = categoryLabel2;
                        selectedIndicator = categoryIndicator2;
                        if (lastCategory == selectedCategory){
                            categoryIcon2.setImageResource(iconPairTable.pairs.get(selectedCategory).normalRes);
                            categoryLabel2.setTextColor(getActivity().getResources().getColor(R.color.bl));
                            selectedCategory = 0;
                            categoryCode = "";
                        } else {
                            categoryIcon2.setImageResource(iconPairTable.pairs.get(selectedCategory).selectedRes);
                            categoryLabel2.setTextColor(Color.BLACK);
                            categoryCode = "2";
                        }
                        break;
                    }
                    case R.id.jh: {
                        selectedCategory = 3;
                        selectedIcon = categoryIcon3;
                        selectedLabel = categoryLabel3;
                        selectedIndicator = categoryIndicator3;
                        if (lastCategory == selectedCategory){
                            categoryIcon3.setImageResource(iconPairTable.pairs.get(selectedCategory).normalRes);
                            categoryLabel3.setTextColor(getActivity().getResources().getColor(R.color.bl));
                            selectedCategory = 0;
                            categoryCode = "";
                        } else {
                            categoryIcon3.setImageResource(iconPairTable.pairs.get(selectedCategory).selectedRes);
                            categoryLabel3.setTextColor(Color.BLACK);
                            categoryCode = "3";
                        }
                        break;
                    }
                    case R.id.jm: {
                        selectedCategory = 4;
                        selectedIcon = categoryIcon4;
                        selectedLabel = categoryLabel4;
                        selectedIndicator = categoryIndicator4;
                        if (lastCategory == selectedCategory){
                            categoryIcon4.setImageResource(iconPairTable.pairs.get(selectedCategory).normalRes);
                            categoryLabel4.setTextColor(getActivity().getResources().getColor(R.color.bl));
                            selectedCategory = 0;
                            categoryCode = "";
                        } else {
                            categoryIcon4.setImageResource(iconPairTable.pairs.get(selectedCategory).selectedRes);
                            categoryLabel4.setTextColor(Color.BLACK);
                            categoryCode = "4";
                        }
                        break;
                    }
                    case R.id.jr: {
                        selectedCategory = 5;
                        selectedIcon = categoryIcon5;
                        selectedLabel = categoryLabel5;
                        selectedIndicator = categoryIndicator5;
                        if (lastCategory == selectedCategory){
                            categoryIcon5.setImageResource(iconPairTable.pairs.get(selectedCategory).normalRes);
                            categoryLabel5.setTextColor(getActivity().getResources().getColor(R.color.bl));
                            selectedCategory = 0;
                            categoryCode = "";
                        } else {
                            categoryIcon5.setImageResource(iconPairTable.pairs.get(selectedCategory).selectedRes);
                            categoryLabel5.setTextColor(Color.BLACK);
                            categoryCode = "5";
                        }
                        break;
                    }
                    case R.id.jw: {
                        selectedCategory = 6;
                        selectedIcon = categoryIcon6;
                        selectedLabel = categoryLabel6;
                        selectedIndicator = categoryIndicator6;
                        if (lastCategory == selectedCategory){
                            categoryIcon6.setImageResource(iconPairTable.pairs.get(selectedCategory).normalRes);
                            categoryLabel6.setTextColor(getActivity().getResources().getColor(R.color.bl));
                            selectedCategory = 0;
                            categoryCode = "";
                        } else {
                            categoryIcon6.setImageResource(iconPairTable.pairs.get(selectedCategory).selectedRes);
                            categoryLabel6.setTextColor(Color.BLACK);
                            categoryCode = "6";
                        }
                        break;
                    }
                    case R.id.k1: {
                        selectedCategory = 7;
                        selectedIcon = categoryIcon7;
                        selectedLabel = categoryLabel7;
                        selectedIndicator = categoryIndicator7;
                        selectedIndicator = categoryIndicator7;
                        if (lastCategory == selectedCategory){
                            categoryIcon7.setImageResource(iconPairTable.pairs.get(selectedCategory).normalRes);
                            categoryLabel7.setTextColor(getActivity().getResources().getColor(R.color.bl));
                            selectedCategory = 0;
                            categoryCode = "";
                        } else {
                            categoryIcon7.setImageResource(iconPairTable.pairs.get(selectedCategory).selectedRes);
                            categoryLabel7.setTextColor(Color.BLACK);
                            categoryCode = "7";
                        }
                        break;
                    }
                    case R.id.k6: {
                        selectedCategory = 8;
                        selectedIcon = categoryIcon8;
                        selectedLabel = categoryLabel8;
                        selectedIndicator = categoryIndicator8;
                        if (lastCategory == selectedCategory){
                            categoryIcon8.setImageResource(iconPairTable.pairs.get(selectedCategory).normalRes);
                            categoryLabel8.setTextColor(getActivity().getResources().getColor(R.color.bl));
                            selectedCategory = 0;
                            categoryCode = "";
                        } else {
                            categoryIcon8.setImageResource(iconPairTable.pairs.get(selectedCategory).selectedRes);
                            categoryLabel8.setTextColor(Color.BLACK);
                            categoryCode = "8";
                        }
                        break;
                    }
                }

            }
        };

        // All eight rows share one listener, which tells them apart by view id in the switch.
        categoryRow1.setOnClickListener(categoryClickListener);
        categoryRow2.setOnClickListener(categoryClickListener);
        categoryRow3.setOnClickListener(categoryClickListener);
        categoryRow4.setOnClickListener(categoryClickListener);
        categoryRow5.setOnClickListener(categoryClickListener);
        categoryRow6.setOnClickListener(categoryClickListener);
        categoryRow7.setOnClickListener(categoryClickListener);
        categoryRow8.setOnClickListener(categoryClickListener);

        categoryCard1 = view.findViewById(R.id.jb);
        categoryCard2 = view.findViewById(R.id.jg);
        categoryCard3 = view.findViewById(R.id.jl);
        categoryCard4 = view.findViewById(R.id.jq);
        categoryCard5 = view.findViewById(R.id.jv);
        categoryCard6 = view.findViewById(R.id.k0);
        categoryCard7 = view.findViewById(R.id.k5);
        categoryCard8 = view.findViewById(R.id.k_);
        // These are assigned after the listener is built. The listener reads the fields only when
        // a row is tapped, so it sees these values.
        categoryIndicator1 = view.findViewById(R.id.ja);
        categoryIndicator2 = view.findViewById(R.id.jf);
        categoryIndicator3 = view.findViewById(R.id.jk);
        categoryIndicator4 = view.findViewById(R.id.jp);
        categoryIndicator5 = view.findViewById(R.id.ju);
        categoryIndicator6 = view.findViewById(R.id.jz);
        categoryIndicator7 = view.findViewById(R.id.k4);
        categoryIndicator8 = view.findViewById(R.id.k9);

        contactContainer = view.findViewById(R.id.ka);
        feedbackInput = (EditText) view.findViewById(R.id.kb);
        contactInput = (EditText) view.findViewById(R.id.kd);
        // 设置键盘
        contactInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        clearButton = view.findViewById(R.id.ke);
        // Empties the contact field and puts the cursor back in it. ContactWatcher then hides this
        // button, because the text is now empty.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactInput.setText("");
                contactInput.requestFocus();
            }
        });
        // 添加监听
        feedbackWatcher = new FeedbackWatcher();
        feedbackInput.addTextChangedListener(feedbackWatcher);
        contactWatcher = new ContactWatcher();
        contactInput.addTextChangedListener(contactWatcher);

        // The base onViewCreated runs only after all views and listeners here are set up.
        super.onViewCreated(view, savedInstanceState);

        setCurrentFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Adds the submit menu item and attaches the validation and upload logic to it. It returns
     * null rather than the menu.
     */
    @Override
    public final Menu inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.a, menu);
        MenuItem item = menu.findItem(R.id.vk);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String advice = feedbackInput.getText().toString().trim();
                String contact = contactInput.getText().toString().trim();
                String productName = categoryInput.getText().toString().trim();
                // Four outcomes. If all four inputs are empty, the R.string.e5 toast appears. If
                // there is a contact but no product name, the same toast appears. If there is a
                // product name but no contact, the R.string.e6 toast appears. Anything else is
                // sent. For example, advice alone with no contact and no product passes and is
                // sent.
                if (TextUtils.isEmpty(advice) && TextUtils.isEmpty(productName) && TextUtils.isEmpty(contact) &&
                        TextUtils.isEmpty(categoryCode)){
                    showEmptyInputToast();
                }
                // 联系信息没输入或输入错误
                else if (!TextUtils.isEmpty(contact) && TextUtils.isEmpty(productName)){
                    showEmptyInputToast();
                } else if (TextUtils.isEmpty(contact) && !TextUtils.isEmpty(productName)){
                    Toasts.showShortRes(getContext(), R.string.e6);
                }
                else {
                    progressDialog.show();
                    String contactString = productName + " : " + contact;
                    HttpRequest request = new HttpRequest(PrivacyShieldApplication.getInstance());
                    request.url = ApiEndpoints.FeedbackUrl.url;
                    // Besides the user's input, the request carries the device id, app and OS
                    // versions, brand and model, manufacturer, region, language, the stored
                    // coordinates and the local IP address.
                    request = request.addParam("contact", contactString)
                            .addParam("advise", advice)
                            .addParam("category",""+categoryCode)
                            .addParam("deviceid", DeviceUtils.getDeviceUniqueId(getActivity()))
                            .addParam("version", DeviceUtils.getAppVersionName(getActivity()))
                            .addParam("osversion", "" + Build.VERSION.SDK_INT)
                            .addParam("model",Build.BRAND + " " + Build.MODEL)
                            .addParam("manufacture",Build.MANUFACTURER)
                            .addParam("region", DeviceUtils.getCountry(getActivity()))
                            .addParam("language", DeviceUtils.getLanguage(getActivity()))
                            .addParam("latitude",String.valueOf(latitude))
                            .addParam("longitude",String.valueOf(longitude))
                            .addParam("ip",NetworkUtils.getLocalIpAddress());
                    request.method = "POST";
                    request.responseParser = new ResponseParser();
                    // Both callbacks check getActivity() for null and for isFinishing, so no toast
                    // is shown and the dialog is not touched once the fragment has no live
                    // activity.
                    request.callback = new RequestTask.ResultCallback() {
                        @Override
                        public void onSuccess(TaskResult object) {
                            FragmentActivity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                Toast.makeText(activity, R.string.eb, Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                                // Closing the activity ends the feedback flow after a successful
                                // submission.
                                activity.finish();
                            }
                        }
                        @Override
                        public void onFailure(TaskResult.ErrorInfo error) {
                            LogUtil.info(TAG, "error code:" + error.code + ";  error subcode:" + error.subCode + ";   error message:" + error.message);
                            FragmentActivity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                Toast.makeText(activity, R.string.e8, Toast.LENGTH_LONG).show();
                                // On failure the activity stays open, so the user can keep the
                                // typed text and try again.
                                progressDialog.dismiss();
                            }
                        }
                    };
                    // The handler must be set before execute() is called. It comes from the
                    // dispatcher's mainHandler.
                    request.setHandler(Dispatcher.getInstance().mainHandler).execute();
                    // This event is recorded when the request is started, not when it succeeds.
                    StatisticsFacade.trackEvent("submit_feedback");
                }
                // Returning true marks the menu click as handled in every branch, including the
                // ones that fail validation.
                return true;
            }
        });
        return null;
    }

    /**
     * Shared by both validation branches that use the R.string.e5 message.
     */
    private void showEmptyInputToast(){
        Toasts.showShortRes(getContext(), R.string.e5);
    }

    @Override
    public final Drawable getIcon() {
        return getDrawable2(R.drawable.j2);
    }

    @Override
    public final String getTitle() {
        return getString(R.string.ed);
    }

    /**
     * Handles the contact-us button and the type field. Category rows use their own listener
     * instead.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.j7:
                startActivity(new Intent(getContext(), ContactUsActivity.class));
                StatisticsFacade.trackEvent("click_connect_us");
                break;
            case R.id.kc: {
                Context context = getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The dialog opens with the current selectedTypeIndex checked, so a previous
                // choice stays marked.
                builder.setSingleChoiceItems(typeNames, selectedTypeIndex, new DialogInterface.OnClickListener(){
                    public final void onClick(DialogInterface dialog, int which) {
                        selectedTypeIndex = which;
                        // Keeps the array access in range, so typeNames is indexed only with
                        // values from 0 to length minus 1.
                        if (selectedTypeIndex >= 0 && selectedTypeIndex < typeNames.length) {
                            categoryInput.setText(typeNames[selectedTypeIndex]);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setTitle(R.string.bm);
                AlertDialog dialog = builder.create();
                // Tapping outside closes the dialog without changing selectedTypeIndex or the
                // field's text.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
            }
        }
    }

    /**
     * Besides reporting the title state from the base class, this hides the soft keyboard whenever
     * it is asked. peekDecorView can return null before the window has a decor view, and then
     * nothing is hidden.
     */
    @Override
    public final boolean isTitleHidden() {
        // 隐藏软键盘
        View v = getActivity().getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        return super.isTitleHidden();
    }

    /**
     * Dismisses the dialog so it does not outlive the view, and detaches both text watchers from
     * the inputs they were added to in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progressDialog.dismiss();
        progressDialog = null;
        feedbackInput.removeTextChangedListener(feedbackWatcher);
        contactInput.removeTextChangedListener(contactWatcher);
    }

    /**
     * Attached to the advice field, but every callback is empty.
     */
    private final class FeedbackWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Shows the clear button only while the contact field has text.
     */
    private final class ContactWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shown for one or more characters. INVISIBLE, not GONE, keeps the button's space in
            // the layout.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only request code 101 from onCreate triggers a location read. Other codes pass through to
     * the base class only.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if (requestCode == 101 ){
            // Called whatever the user chose. requestLocation checks the permission again, so a
            // denial leaves the coordinates at 0.
            requestLocation();
        }
    }

    /**
     * Reads only the last known fix from the GPS provider and does not request updates. When there
     * is no fix, the location is null and latitude and longitude keep their earlier values.
     */
    private void requestLocation() {
        // The permission is checked again because this is also reached from
        // onRequestPermissionsResult, where the user may have denied it.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null){
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }
    }
}
