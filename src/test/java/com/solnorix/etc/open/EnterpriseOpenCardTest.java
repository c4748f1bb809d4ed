/*
 * Drives the enterprise open-card screens in Robolectric from their first page, building each
 * activity from the Intent its predecessor started, so every step goes through the real click
 * handlers and server calls. An EtcServer runs on a free port and the host lists are pointed at
 * it. Tests also seed that server directly through post() and read back the SMS codes it sent.
 * await pumps the main looper and sleeps until a condition holds, because replies arrive from
 * server threads. Verified-company preferences, the simulated card, card handlers and the static
 * tap guards in EtcUtils outlive a test, so setUp and tearDown reset them.
 */
package com.solnorix.etc.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solnorix.etc.TestStatics.pointHostsAt;
import static com.solnorix.etc.TestStatics.restoreHosts;
import static com.solnorix.etc.TestStatics.setStatic;
import static com.solnorix.etc.TestStatics.typeCode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;

import com.solnorix.etc.activity.common.ChooseObuActivity;
import com.solnorix.etc.activity.common.EtcBluetoothReadCardActivity;
import com.solnorix.etc.activity.common.ReadCardActivity;
import com.solnorix.etc.charge.EtcBankSelectActivity;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.CompanyCarBean;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.NewEnterpriseBean;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.etc.widget.CommonShowView;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcserver.EtcServer;
import com.solnorix.picture.CropHelper;
import com.solnorix.simcard.SimulatedCard;
import com.solnorix.utils.LogUtils;
import com.solnorix.utils.io.PrefsStore;
import com.storage.cache.CacheStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Enterprise debit and bill-card jobs, each from its first screen, against the ETC back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseOpenCardTest {

    /**
     * The company name searched for and typed into the forms; the companies saved through post()
     * use it too.
     */
    private static final String COMPANY = "示例物流有限公司";
    /**
     * The number the company's SMS code is looked up under, and the one the applicant list shows
     * as the company's phone.
     */
    private static final String COMPANY_MOBILE = "13800000000";
    /**
     * The host lists as they were before pointHostsAt; tearDown hands them back to restoreHosts.
     */
    private Object[] savedHosts;
    private EtcServer server;
    /**
     * Set when a test saves a company through post(); the later posts for pictures and applicants
     * use it.
     */
    private String companyId;

    @Before
    public void setUp() throws Exception {
        LogUtils.setContext(RuntimeEnvironment.getApplication());
        // the host lists name port 18080, which other runs may hold: the stand-in runs on a free port they point at
        server = EtcServer.start(0);
        savedHosts = pointHostsAt(server.getPort());
        // no company verified yet (the store outlives a test)
        PrefsStore.getInstance(RuntimeEnvironment.getApplication()).put("verify_enterprise_json", null);
        PrefsStore.getInstance(RuntimeEnvironment.getApplication()).put("verify_enterprise_json_user", null);
        // Screens that show pictures go through the ImageLoader singleton, which needs a
        // configuration before its first use.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        restoreHosts(savedHosts);
        server.stop();
        // The debit test loads a changed card; resetting keeps the next test from reading it.
        SimulatedCard.get().reset();
        // Releases the card handlers created during the test, so the next test builds its own.
        CardHandleClient.release();
        // the plate check's 10-second and the pickers' 2-second repeat guards are process-wide
        setStatic(EtcUtils.class, "lastSlowClickTime", 0L);
        setStatic(EtcUtils.class, "lastShortClickTime", 0L);
    }

    /** Runs the main looper until the replies from the server threads have arrived. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds of 10 ms give a wait of about 20 seconds, plus the time spent running tasks.
        for (int i = 0; i < 2000; i++) {
            // Runs everything queued on the main looper before the condition is tested, so replies
            // posted from other threads are seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** From the route: the open-card page's enterprise tile opens the search, which finds the company. */
    private static EnterpriseSearchActivity searchCompany() throws InterruptedException {
        // The route event starts the open-card main page through the application, so its Intent is
        // taken from the application's shadow.
        HostServiceClient.getInstance().dispatchRouterEvent("pl_etc_open_card");
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist.
        Activity page = Robolectric.buildActivity(OpenCardMainPageActivity.class, main).setup().get();
        page.findViewById(R.id.rl_enterprise_customer_open_card).performClick();
        final EnterpriseSearchActivity search = Robolectric.buildActivity(EnterpriseSearchActivity.class,
                awaitStarted(page, EnterpriseSearchActivity.class)).setup().get();
        search.searchEdit.setText(COMPANY);
        search.searchButton.performClick();
        // The search reply comes from a server thread; waiting for exactly one row also times out
        // if the company matches twice.
        await(() -> search.companyAdapter.getCount() == 1);
        // The item listener is called directly with position 1, so no row view has to be laid out.
        search.listView.getOnItemClickListener().onItemClick(search.listView, null, 1, 0);
        return search;
    }

    /**
     * Waits for the next started Intent and checks that it targets the expected screen; the caller
     * builds that screen from it.
     */
    private static Intent awaitStarted(final android.app.Activity from, Class<?> screen) throws InterruptedException {
        // A one-element array lets the lambda hand back the Intent it found.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the Intent it returns, so the Intent is kept from the
        // first call that gives a non-null result.
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void searchFindsTheCompanyAndItsMobileGetsACode() throws Exception {
        // verified three hours ago: past the default two hours, so the company is asked for a code again
        EnterpriseDebitHelper.recordVerifyCompany(COMPANY);
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        // Rewrites checkVerifyCodeTime in the stored JSON to three hours before now, that is 3 ×
        // 3600 × 1000 = 10,800,000 ms earlier.
        prefs.putString("verify_enterprise_json", prefs.getString("verify_enterprise_json").replaceAll(
                "(\"checkVerifyCodeTime\":)\\d+", "$1" + (System.currentTimeMillis() - 3 * 3600 * 1000L)));
        // With the record outdated, tapping the search result leads to the SMS page.
        Intent next = awaitStarted(searchCompany(), EnterpriseVerifyCodeActivity.class);
        assertEquals(COMPANY, next.getStringExtra("companyName"));

        final EnterpriseVerifyCodeActivity verify = Robolectric.buildActivity(EnterpriseVerifyCodeActivity.class, next).setup().get();
        // Waits until the server has generated a code for the company's mobile, which means the
        // page's send request has arrived.
        await(() -> server.smsCode(COMPANY_MOBILE) != null);
        // The page shows the number masked, keeping the first three and the last four digits.
        assertTrue(verify.phoneNumberView.getText().toString().contains("138****0000"));
        assertTrue(!verify.resendButton.isEnabled());

        // a code that is not the one sent is refused and the page stays
        String wrong = server.smsCode(COMPANY_MOBILE).charAt(0) == '1' ? "2222" : "1111";
        typeCode(verify, wrong);
        await(() -> verify.getString(R.string.enterprise_verify_code_fail).equals(ShadowToast.getTextOfLatestToast()));
        // A refused code keeps the page open for another try.
        assertTrue(!verify.isFinishing());

        // the code sent: the company is remembered and, having no qualification yet, gets the form
        typeCode(verify, server.smsCode(COMPANY_MOBILE));
        Intent form = awaitStarted(verify, AddEnterPriseInfoActivity.class);
        // The form receives the chosen company, whose admin id is 9001.
        assertEquals("9001", ((SearchEnterpriseBean) form.getSerializableExtra("enterprise")).admin.id);
        assertTrue(verify.isFinishing());
        // The record now counts as recent within a window of 120,000,000 ms, about 33 hours.
        assertTrue(EnterpriseDebitHelper.hasRecentVerifyCode(COMPANY, 120000000L));
    }

    /** A company verified recently skips the SMS page; without qualification it gets the form, then the product choice. */
    @Test
    public void newCompanyQualificationIsSavedAndReviewed() throws Exception {
        // Recorded just now, so the search skips the SMS page and goes straight to the form.
        EnterpriseDebitHelper.recordVerifyCompany(COMPANY);
        AddEnterPriseInfoActivity form = Robolectric.buildActivity(AddEnterPriseInfoActivity.class,
                awaitStarted(searchCompany(), AddEnterPriseInfoActivity.class)).setup().get();
        form.ownerNameInput.setText("张三");
        form.ownerIdCardInput.setText("11010519491231002X");
        // The owner's name and ID are checked with the server first; a success shows a toast.
        form.checkCertButton.performClick();
        await(() -> form.getString(R.string.check_cer_success).equals(ShadowToast.getTextOfLatestToast()));
        form.enterpriseNameInput.setText(COMPANY);
        form.businessLicenseInput.setText("91110105MA00000000");
        form.addressInput.setText("北京市朝阳区");
        form.companyTypeView.setText("企业");
        // A submit without photos is refused with a toast asking for the ID card picture.
        form.submitButton.performClick();
        await(() -> form.getString(R.string.please_upload_id_card).equals(ShadowToast.getTextOfLatestToast()));

        File photo = photo();
        // Each photo view is tapped first, as a user would do before picking. onCompressed is then
        // called directly with the file, in place of the picker's result.
        form.ownerIdCardPhotoView.performClick();
        form.onCompressed(Uri.fromFile(photo), photo.getPath());
        form.businessLicensePhotoView.performClick();
        form.onCompressed(Uri.fromFile(photo), photo.getPath());
        // With both photos present, the submit goes through and opens the product choice.
        form.submitButton.performClick();
        Intent cardType = awaitStarted(form, EnterpriseCardTypeActivity.class);

        // product choice -> debit overview: the company passed the review and has no car yet
        EnterpriseCardTypeActivity type = Robolectric.buildActivity(EnterpriseCardTypeActivity.class, cardType).setup().get();
        type.findViewById(R.id.tv_open_store).performClick();
        final EnterpriseDebitOverallActivity overall = Robolectric.buildActivity(EnterpriseDebitOverallActivity.class,
                awaitStarted(type, EnterpriseDebitOverallActivity.class)).setup().get();
        await(() -> COMPANY.equals(overall.companyNameView.getText().toString()));
        // The overview reports a passed review for the company the form saved.
        assertEquals(overall.getString(R.string.label_enterprise_info_audit_success), overall.auditStatusView.getText().toString());
    }

    /** J19 modify: a company refused for its missing ID photo re-submits from the overview with the photo and passes. */
    @Test
    public void refusedCompanyIsModifiedFromTheOverview() throws Exception {
        // Saved directly on the server with company type 1 and the owner's details, but without an
        // ID photo.
        companyId = new JSONObject(post("/mobile/save-company-info", "companyUid", "9001", "companyName", COMPANY,
                "companyMaster", "张三", "companyMasterCid", "11010519491231002X", "companyLicense", "91110105MA00000000",
                "address", "北京市朝阳区", "companyType", "1")).getString("data");
        // Only the licence picture is uploaded, which leaves the missing ID photo as the refusal
        // reason awaited below.
        post("/mobile/upload-company-pic", "id", companyId, "license", "/tmp/license.jpg");
        final EnterpriseDebitOverallActivity overall = Robolectric.buildActivity(EnterpriseDebitOverallActivity.class,
                new Intent().putExtra("enterprise", enterprise())).setup().get();
        // The overview loads the review result from the server, so the reason text arrives
        // asynchronously.
        await(() -> overall.auditReasonsView.getText().toString().contains("法人身份证照片缺失"));
        overall.reSubmitButton.performClick();

        // the form shows the saved company, its type (sent as the type's ordinal) as text
        final AddEnterPriseInfoActivity form = Robolectric.buildActivity(AddEnterPriseInfoActivity.class,
                awaitStarted(overall, AddEnterPriseInfoActivity.class)).setup().get();
        assertEquals("个体工商户", form.companyTypeView.getText().toString());
        // The ID check runs again on the saved owner data before the photo is added.
        form.checkCertButton.performClick();
        await(() -> form.getString(R.string.check_cer_success).equals(ShadowToast.getTextOfLatestToast()));
        form.ownerIdCardPhotoView.performClick();
        File photo = photo();
        form.onCompressed(Uri.fromFile(photo), photo.getPath());
        form.submitButton.performClick();
        // The form closes after a successful submit; the overview then shows the passed review.
        await(form::isFinishing);
        await(() -> overall.getString(R.string.label_enterprise_info_audit_success).equals(overall.auditStatusView.getText().toString()));
    }

    /** J20 from the debit overview: a car is added (type, checked plate, licence photo, vehicle info), then its card is written. */
    @Test
    public void debitCarIsAddedAndItsCardWritten() throws Exception {
        // A company saved with both photos, so it passes the review.
        SearchEnterpriseBean enterprise = passedCompany();
        final EnterpriseDebitOverallActivity overall = Robolectric.buildActivity(EnterpriseDebitOverallActivity.class,
                new Intent().putExtra("enterprise", enterprise)).setup().get();
        await(() -> COMPANY.equals(overall.companyNameView.getText().toString()));
        overall.openDebitButton.performClick();

        final EnterpriseDebitTypeActivity type = Robolectric.buildActivity(EnterpriseDebitTypeActivity.class,
                awaitStarted(overall, EnterpriseDebitTypeActivity.class)).setup().get();
        // Waits until the card-type list holds more than one row, then taps the second row.
        await(() -> type.cardTypeList.getChildCount() > 1);
        // The 2-second double-tap guard is static; clearing it makes this tap count even though
        // the previous tap came moments before.
        setStatic(EtcUtils.class, "lastShortClickTime", 0L);
        type.cardTypeList.getChildAt(1).performClick();

        EnterpriseDebitCheckPlateActivity plate = Robolectric.buildActivity(EnterpriseDebitCheckPlateActivity.class,
                awaitStarted(type, EnterpriseDebitCheckPlateActivity.class)).setup().get();
        // A plate and a colour are set on the check page; the next button runs the plate check
        // against the server.
        plate.plateView.getEtInfo().setText("贵A12345");
        plate.colorView.setRightTextInfo("蓝色");
        plate.nextButton.performClick();
        Intent next = awaitStarted(plate, EnterpriseDebitUploadPicActivity.class);

        // the driving licence photo is read (the stand-in recognises no text): the plate is typed
        final EnterpriseDebitUploadPicActivity upload = Robolectric.buildActivity(EnterpriseDebitUploadPicActivity.class, next).setup().get();
        upload.travelLicenseImage.performClick();
        File photo = photo();
        // The crop handler is static; calling it directly delivers the photo as the crop step
        // would.
        CropHelper.cropHandler.onCropped(Uri.fromFile(photo), photo.getPath());
        // The recognition reply fills only the colour, so the remaining vehicle fields are typed
        // below.
        await(() -> "蓝色".equals(upload.colorView.getRightTextInfo()));
        upload.plateView.setRightEditInfo("贵A12345");
        upload.vehicleTypeView.setRightEditInfo("重型厢式货车");
        upload.brandTypeView.setRightEditInfo("解放");
        upload.ownerView.setRightEditInfo(COMPANY);
        upload.identifyNoView.setRightEditInfo("LFV2A21K8A4123456");
        upload.engineNoView.setRightEditInfo("EN123456");
        upload.nextButton.performClick();

        EnterpriseDebitVehicleInfoActivity info = Robolectric.buildActivity(EnterpriseDebitVehicleInfoActivity.class,
                awaitStarted(upload, EnterpriseDebitVehicleInfoActivity.class)).setup().get();
        // Pairs of a view id name and a value; the ids are resolved at run time with
        // getIdentifier.
        String[][] fields = {{"view_vehicle_phone_number", "13800000001"}, {"view_vehicle_approved_load_people", "2"},
                {"view_vehicle_total_mass", "18000"}, {"view_vehicle_maintenance_mass", "8000"},
                {"view_vehicle_approved_load_mass", "10000"}, {"view_vehicle_traction_total_mass", "0"},
                {"view_vehicle_axle", "2"}, {"view_vehicle_wheels", "6"}, {"view_vehicle_length", "8000"},
                {"view_vehicle_width", "2500"}, {"view_vehicle_height", "3500"}};
        for (String[] f : fields) {
            ((CommonShowView) info.findViewById(info.getResources().getIdentifier(f[0], "id", info.getPackageName()))).setRightEditInfo(f[1]);
        }
        // Confirm saves the car and opens the success page.
        info.findViewById(R.id.btn_vehicle_confirm).performClick();
        Activity done = Robolectric.buildActivity(EnterpriseDebitAddInfoSuccessActivity.class,
                awaitStarted(info, EnterpriseDebitAddInfoSuccessActivity.class)).setup().get();
        done.findViewById(R.id.btn_return_debit_list).performClick();

        // back on the overview the car waits for its card: write it (no card name yet: the card type comes first)
        final EnterpriseDebitOverallActivity list = Robolectric.buildActivity(EnterpriseDebitOverallActivity.class,
                awaitStarted(done, EnterpriseDebitOverallActivity.class)).setup().get();
        final ListView[] rows = new ListView[1];
        // Waits for the overview's list to appear inside the pager and to hold at least one row
        // beyond its headers and footers: the car just added.
        await(() -> (rows[0] = (ListView) list.viewPager.findViewById(R.id.listView)) != null
                && rows[0].getCount() > rows[0].getHeaderViewsCount() + rows[0].getFooterViewsCount());
        ShadowBuild.setModel("SQ27");  // the built-in reader, with a Guangxi card in its field
        // ISO-8859-1 maps every byte to one char and back, so the card description survives the
        // string edit byte for byte.
        String card = new String(SimulatedCard.class.getResourceAsStream("card.properties").readAllBytes(), StandardCharsets.ISO_8859_1);
        SimulatedCard.get().load(new ByteArrayInputStream(card.replace("164052011801", "164045011801").getBytes(StandardCharsets.ISO_8859_1)));
        // The row view is built from the adapter and its action button tapped, which starts the
        // card-type choice again.
        rows[0].getAdapter().getView(rows[0].getHeaderViewsCount(), null, rows[0]).findViewById(R.id.btn_enterprise_action).performClick();
        Intent pick = awaitStarted(list, EnterpriseDebitTypeActivity.class);
        final EnterpriseDebitTypeActivity netPick = Robolectric.buildActivity(EnterpriseDebitTypeActivity.class, pick).setup().get();
        await(() -> netPick.cardTypeList.getChildCount() > 1);
        setStatic(EtcUtils.class, "lastShortClickTime", 0L);  // taps a moment apart: past the double-tap guard
        netPick.cardTypeList.getChildAt(1).performClick();
        Intent read = awaitStarted(netPick, ReadCardActivity.class);
        assertEquals("ENTERPRISE_OPEN_CARD", read.getAction());
        final ReadCardActivity reader = Robolectric.buildActivity(ReadCardActivity.class, read).setup().get();
        setStatic(EtcUtils.class, "lastShortClickTime", 0L);
        reader.findViewById(R.id.btn_conform_read).performClick();
        // the Guangxi card read's APDUs are blank: the card answers 6D00, the reader offers a re-read and hands back no card
        await(() -> dialogShows("6D00"));
        // The reader page stays open, because the read handed back no card.
        assertFalse(reader.isFinishing());
    }

    /**
     * True only if the latest dialog is showing and some view in it holds the text; with no dialog
     * the result is false.
     */
    private static boolean dialogShows(String text) {
        ArrayList<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring
            // case.
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    /** A request to the back-end stand-in as another client would make it; returns the reply. */
    private String post(String path, String... kv) throws Exception {
        return server.post(path, kv);
    }

    /** A company that passed the review; returns its search result. */
    private SearchEnterpriseBean passedCompany() throws Exception {
        // Saved with the owner's ID and the licence, and then both photos are uploaded, so the
        // review passes.
        companyId = new JSONObject(post("/mobile/save-company-info", "companyUid", "9001", "companyName", COMPANY,
                "companyMasterCid", "11010519491231002X", "companyLicense", "91110105MA00000000")).getString("data");
        post("/mobile/upload-company-pic", "id", companyId, "cid", "/tmp/cid.jpg", "license", "/tmp/license.jpg");
        return enterprise();
    }

    /** The search result for the company, as the enterprise screens pass it on. */
    private static SearchEnterpriseBean enterprise() {
        // The admin and the company carry the same id, 9001, as the saved company's companyUid.
        SearchEnterpriseBean enterprise = new SearchEnterpriseBean();
        enterprise.admin = new SearchEnterpriseBean.Admin();
        enterprise.admin.id = "9001";
        enterprise.company = new NewEnterpriseBean();
        enterprise.company.adminId = "9001";
        enterprise.company.fullName = COMPANY;
        return enterprise;
    }

    private static File photo() throws Exception {
        // A new temp file on each call, written with three bytes so it is not empty.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        return photo;
    }

    /** J21 applicant: product one, ID card photos read, the form, then the bank card bound by the SMS the bank sends. */
    @Test
    public void billApplicantIsAddedWithHisBankCard() throws Exception {
        // The product page gets the company that passed review; tv_jz_one picks product one.
        Activity product = Robolectric.buildActivity(EnBillCardTypeActivity.class,
                new Intent().putExtra("enterprise", passedCompany())).setup().get();
        product.findViewById(R.id.tv_jz_one).performClick();
        final Activity apply = Robolectric.buildActivity(EnBillApplyCardActivity.class,
                awaitStarted(product, EnBillApplyCardActivity.class)).setup().get();
        // Waits until the add-applicant entry becomes visible before tapping it.
        await(() -> apply.findViewById(R.id.ll_add_person_info).getVisibility() == View.VISIBLE);
        apply.findViewById(R.id.ll_add_person_info).performClick();
        Activity list = Robolectric.buildActivity(EnBillApplicantListActivity.class,
                awaitStarted(apply, EnBillApplicantListActivity.class)).setup().get();
        // The applicant list shows the company's phone through a format string.
        assertEquals(list.getString(R.string.bill_company_phone, COMPANY_MOBILE),
                ((TextView) list.findViewById(R.id.tv_company_master_phone)).getText().toString());
        list.findViewById(R.id.tv_add_apply).performClick();

        Activity pictures = Robolectric.buildActivity(EnBillPersonPicLoadActivity.class,
                awaitStarted(list, EnBillPersonPicLoadActivity.class)).setup().get();
        // The front and back of the ID card are each tapped and then given a photo through the
        // crop handler.
        for (int side : new int[]{R.id.iv_please_choose_id_card_f, R.id.iv_please_choose_id_card_b}) {
            pictures.findViewById(side).performClick();
            File photo = photo();
            CropHelper.cropHandler.onCropped(Uri.fromFile(photo), photo.getPath());
        }
        pictures.findViewById(R.id.btn_submit).performClick();

        // the stand-in reads no text off the card: the photos are kept and the rest is typed
        Activity form = Robolectric.buildActivity(EnBillAddApplicantActivity.class,
                awaitStarted(pictures, EnBillAddApplicantActivity.class)).setup().get();
        // et_mobile is typed in full-width digits; the saved applicant's mobile is checked below
        // as 13800000002 in plain digits.
        String[][] fields = {{"et_username", "李四"}, {"tv_sex", "男"}, {"et_certificates_num", "110101199003074514"},
                {"tv_birth_date", "1990-03-07"}, {"et_mobile", "１３８０００００００２"}, {"et_contact_address", "北京市朝阳区"},
                {"et_sign_unit", "北京市公安局朝阳分局"}, {"et_validity", "2020.01.01-2040.01.01"},
                {"et_send_card_address", "北京市朝阳区"}, {"et_contact_one_name", "王五"},
                {"et_contact_one_mobile", "13800000003"}, {"et_contact_two_name", "赵六"},
                {"et_contact_two_mobile", "13800000004"}};
        for (String[] f : fields) {
            ((TextView) form.findViewById(form.getResources().getIdentifier(f[0], "id", form.getPackageName()))).setText(f[1]);
        }
        form.findViewById(R.id.btn_next).performClick();

        // the bank is picked from the bank list; the code the bank's SMS brings confirms the card
        final Activity bank = Robolectric.buildActivity(EnBillAddBankActivity.class,
                awaitStarted(form, EnBillAddBankActivity.class)).setup().get();
        bank.findViewById(R.id.tv_bank_name).performClick();
        Intent select = awaitStarted(bank, EtcBankSelectActivity.class);
        Activity banks = Robolectric.buildActivity(EtcBankSelectActivity.class, select).setup().get();
        ListView bankList = (ListView) banks.findViewById(R.id.lv_bank);
        // Picks the first bank, which sets the select page's result.
        bankList.performItemClick(null, 0, 0);
        // Robolectric does not pass results between separately built activities, so the select
        // page's result code and Intent are handed to the bank page here.
        shadowOf(bank).receiveResult(select, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
        assertEquals(bankList.getItemAtPosition(0), ((TextView) bank.findViewById(R.id.tv_bank_name)).getText().toString());
        ((TextView) bank.findViewById(R.id.et_bank_card)).setText("6222020200112233446");
        ((TextView) bank.findViewById(R.id.et_bank_phone)).setText("13800000002");
        // Sending makes the server record an SMS code for the bank phone; the tip text appears
        // once the reply arrives.
        bank.findViewById(R.id.btn_send_code).performClick();
        final TextView sentTip = (TextView) bank.findViewById(R.id.verify_code_send_tip_tv);
        // Once the tip shows, the code is read from the server for the same phone and typed in.
        await(() -> sentTip.getText().length() > 0);
        ((TextView) bank.findViewById(R.id.et_verify_code)).setText(server.smsCode("13800000002"));
        bank.findViewById(R.id.btn_ok).performClick();
        awaitStarted(bank, EnBillAddApplicantSuccessActivity.class);
        // The server's applicant list for the company confirms what the pages saved.
        JSONObject added = new JSONObject(post("/mobile/list-credit-applicant", "companyId", companyId)).getJSONArray("data").getJSONObject(0);
        assertEquals("李四", added.getString("applyName"));
        assertEquals("13800000002", added.getString("mobile"));
        assertEquals(bankList.getItemAtPosition(0), added.getString("bankName"));
    }

    /** J21 car: the applicant's car list, the licence photos read, the form; the car-head colours are blank, so the form stops there. */
    @Test
    public void billCarFormStopsAtTheBlankHeadColours() throws Exception {
        SearchEnterpriseBean enterprise = passedCompany();
        // The applicant is added directly on the server, so the car flow has someone to attach the
        // car to.
        post("/mobile/add-credit-applicant", "companyId", companyId, "applyName", "李四",
                "applyIdCard", "110101199003074514", "mobile", "13800000002");
        final Activity apply = Robolectric.buildActivity(EnBillApplyCardActivity.class,
                new Intent().putExtra("enterprise", enterprise)).setup().get();
        await(() -> apply.findViewById(R.id.ll_add_car_info).getVisibility() == View.VISIBLE);
        apply.findViewById(R.id.ll_add_car_info).performClick();
        final Activity cars = Robolectric.buildActivity(EnBillCarListActivity.class,
                awaitStarted(apply, EnBillCarListActivity.class)).setup().get();
        assertEquals("李四", ((TextView) cars.findViewById(R.id.tv_apply_name_info)).getText().toString());
        // The applicant has no car yet, so the empty-list view shows.
        await(() -> cars.findViewById(R.id.ll_no_data).getVisibility() == View.VISIBLE);
        cars.findViewById(R.id.tv_add_apply).performClick();

        Activity pictures = Robolectric.buildActivity(EnBillCarPicLoadActivity.class,
                awaitStarted(cars, EnBillCarPicLoadActivity.class)).setup().get();
        for (int side : new int[]{R.id.iv_please_choose_travel_f, R.id.iv_please_choose_travel_b}) {
            pictures.findViewById(side).performClick();
            File photo = photo();
            CropHelper.cropHandler.onCropped(Uri.fromFile(photo), photo.getPath());
        }
        pictures.findViewById(R.id.btn_submit).performClick();
        Activity form = Robolectric.buildActivity(EnBillAddCarActivity.class,
                awaitStarted(pictures, EnBillAddCarActivity.class)).setup().get();
        // The uploaded licence picture is kept as a URL on the local server.
        assertTrue(OpenCardSession.getCarBill().vehiclePhoto.startsWith("http://127.0.0.1:"));
        String[][] fields = {{"tv_plate_number", "贵A12345"}, {"et_car_type", "重型厢式货车"}, {"et_car_owner", COMPANY},
                {"et_contact_address", "北京市朝阳区"}, {"et_use_property", "货运"}, {"et_model", "解放"},
                {"et_identify_code", "LFV2A21K8A4123456"}, {"et_engine", "EN123456"}, {"tv_register_date", "2020-01-01"},
                {"tv_issue_date", "2020-01-01"}, {"et_car_length", "8000"}, {"et_car_width", "2500"},
                {"et_car_height", "3500"}, {"et_car_wheelbase", "4500"}, {"et_car_axle", "2"}, {"et_car_wheels", "6"},
                {"et_approved_load_person_number", "2"}, {"et_total_mass", "18000"}, {"et_maintenance_mass", "8000"},
                {"et_approved_load_num", "10000"}, {"et_traction_total_mass", "0"}};
        for (String[] f : fields) {
            ((TextView) form.findViewById(form.getResources().getIdentifier(f[0], "id", form.getPackageName()))).setText(f[1]);
        }
        form.findViewById(R.id.tv_car_head_color).performClick();
        // The colour picker is a dialog; its ListView is found by walking the dialog's view tree.
        ListView colours = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The first colour entry is blank, so the head-colour field stays empty.
        colours.performItemClick(null, 0, 0);
        assertEquals("", ((TextView) form.findViewById(R.id.tv_car_head_color)).getText().toString());
        // Finishing is refused with a toast, and no next screen is started.
        form.findViewById(R.id.btn_finish_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.please_choose_car_head_color), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /**
     * A depth-first search that returns the first ListView it reaches, or null; a view that is not
     * a group ends the loop at once.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Bill card: the company's applicants are listed once, however often the list is reloaded. */
    @Test
    public void applicantListShowsEachApplicantOnce() throws Exception {
        // Two applicants for company 77 are stored directly on the server.
        post("/mobile/add-credit-applicant", "companyId", "77", "applyName", "li", "applyIdCard", "11010519491231002X");
        post("/mobile/add-credit-applicant", "companyId", "77", "applyName", "wang", "applyIdCard", "520102199002024569");
        // The list takes the company from the static field on OpenCardSession, which is set here
        // instead of through the earlier screens.
        OpenCardSession.companyInfo = new CompanyInfoBean();
        OpenCardSession.companyInfo.id = 77;
        EnBillApplicantListActivity list = Robolectric.buildActivity(EnBillApplicantListActivity.class).setup().get();
        final ListView rows = (ListView) list.findViewById(R.id.lv_charge_record);
        // Counts only the data rows, leaving out headers and footers.
        await(() -> rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);
        // scrolled to the end: the footer loads the (unpaged) list again
        rows.scrollListBy(rows.getHeight());
        // About half a second of looper and sleep rounds lets the reload's reply arrive.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Still two rows: the reload replaced the list instead of adding the same applicants
        // again.
        assertEquals(2, rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
    }

    /** Card write for a car with a card: with no OBU chosen yet, the OBU choice hands the read card's result back. */
    @Test
    public void obuChoiceForwardsTheReadCardResult() throws Exception {
        // No OBU is cached, so choosing a car has to go through the OBU choice.
        CacheStore.remove("ObuDevice");
        EnterpriseDebitOverallActivity overall = Robolectric.buildActivity(EnterpriseDebitOverallActivity.class).setup().get();
        CompanyCarBean car = new CompanyCarBean();
        car.cardName = "黔通卡";
        car.cardType = "5201";
        // Called directly with a car that has a card name and type; the overview starts the OBU
        // choice for a result.
        overall.onCompanyCarSelected(car);
        ShadowActivity.IntentForResult choose = shadowOf(overall).getNextStartedActivityForResult();
        assertEquals(ChooseObuActivity.class.getName(), choose.intent.getComponent().getClassName());

        ChooseObuActivity obu = Robolectric.buildActivity(ChooseObuActivity.class, choose.intent).setup().get();
        // Picks the ll_ju_li entry, which opens the Bluetooth reader page.
        obu.findViewById(R.id.ll_ju_li).performClick();
        Intent read = shadowOf(obu).getNextStartedActivity();
        assertEquals(EtcBluetoothReadCardActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("ENTERPRISE_OPEN_CARD", read.getAction());
        // FLAG_ACTIVITY_FORWARD_RESULT sends the reader's result back to the overview that started
        // the OBU choice, not to the choice page.
        assertTrue((read.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        // a read backed out of leaves the overview as it was
        shadowOf(overall).receiveResult(choose.intent, Activity.RESULT_CANCELED, null);
        assertFalse(overall.isFinishing());
    }
}
