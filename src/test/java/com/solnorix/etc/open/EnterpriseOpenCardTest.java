package com.solnorix.etc.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solnorix.phantom.plugin.etcmanager.R;

import com.solnorix.etc.activity.common.ChooseObuActivity;
import com.solnorix.etc.activity.common.EtcBluetoothReadCardActivity;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.CompanyCarBean;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etcserver.EtcServer;
import com.solnorix.picture.CropHelper;
import com.solnorix.utils.LogUtils;
import com.solnorix.utils.io.PrefsStore;
import com.storage.cache.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Enterprise debit and bill-card jobs, each from its first screen, against the ETC back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseOpenCardTest {

    private static final String COMPANY = "示例物流有限公司";
    private static final String COMPANY_MOBILE = "13800000000";
    private EtcServer server;

    @Before
    public void setUp() throws Exception {
        LogUtils.setContext(RuntimeEnvironment.getApplication());
        server = EtcServer.start(EtcServer.DEFAULT_PORT);
        // no company verified yet (the store outlives a test)
        PrefsStore.getInstance(RuntimeEnvironment.getApplication()).put("verify_enterprise_json", null);
        PrefsStore.getInstance(RuntimeEnvironment.getApplication()).put("verify_enterprise_json_user", null);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // the plate check's 10-second repeat guard is process-wide; later tests check plates too
        Field guard = EtcUtils.class.getDeclaredField("lastSlowClickTime");
        guard.setAccessible(true);
        guard.setLong(null, 0L);
    }

    /** Runs the main looper until the replies from the server threads have arrived. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static EnterpriseSearchActivity searchCompany() throws InterruptedException {
        final EnterpriseSearchActivity search = Robolectric.buildActivity(EnterpriseSearchActivity.class).setup().get();
        search.searchEdit.setText(COMPANY);
        search.searchButton.performClick();
        await(() -> search.companyAdapter.getCount() == 1);
        search.listView.getOnItemClickListener().onItemClick(search.listView, null, 1, 0);
        return search;
    }

    private static Intent awaitStarted(final android.app.Activity from, Class<?> screen) throws InterruptedException {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void searchFindsTheCompanyAndItsMobileGetsACode() throws Exception {
        Intent next = awaitStarted(searchCompany(), EnterpriseVerifyCodeActivity.class);
        assertEquals(COMPANY, next.getStringExtra("companyName"));

        final EnterpriseVerifyCodeActivity verify = Robolectric.buildActivity(EnterpriseVerifyCodeActivity.class, next).setup().get();
        await(() -> server.smsCode(COMPANY_MOBILE) != null);
        assertTrue(verify.phoneNumberView.getText().toString().contains("138****0000"));
        assertTrue(!verify.resendButton.isEnabled());

        // a code that is not the one sent is refused and the page stays
        String wrong = server.smsCode(COMPANY_MOBILE).charAt(0) == '1' ? "2222" : "1111";
        ((EditText) verify.verifyCodeView.findViewById(R.id.verify_code_edit)).setText(wrong);
        await(() -> verify.getString(R.string.enterprise_verify_code_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!verify.isFinishing());
    }

    /** A company verified recently skips the SMS page; without qualification it gets the form, then the product choice. */
    @Test
    public void newCompanyQualificationIsSavedAndReviewed() throws Exception {
        EnterpriseDebitHelper.recordVerifyCompany(COMPANY);
        AddEnterPriseInfoActivity form = Robolectric.buildActivity(AddEnterPriseInfoActivity.class,
                awaitStarted(searchCompany(), AddEnterPriseInfoActivity.class)).setup().get();
        form.ownerNameInput.setText("张三");
        form.ownerIdCardInput.setText("11010519491231002X");
        form.checkCertButton.performClick();
        await(() -> form.getString(R.string.check_cer_success).equals(ShadowToast.getTextOfLatestToast()));
        form.enterpriseNameInput.setText(COMPANY);
        form.businessLicenseInput.setText("91110105MA00000000");
        form.addressInput.setText("北京市朝阳区");
        form.companyTypeView.setText("企业");
        form.submitButton.performClick();
        await(() -> form.getString(R.string.please_upload_id_card).equals(ShadowToast.getTextOfLatestToast()));

        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        form.ownerIdCardPhotoView.performClick();
        form.onCompressed(Uri.fromFile(photo), photo.getPath());
        form.businessLicensePhotoView.performClick();
        form.onCompressed(Uri.fromFile(photo), photo.getPath());
        form.submitButton.performClick();
        Intent cardType = awaitStarted(form, EnterpriseCardTypeActivity.class);

        // product choice -> debit overview: the company passed the review and has no car yet
        EnterpriseCardTypeActivity type = Robolectric.buildActivity(EnterpriseCardTypeActivity.class, cardType).setup().get();
        type.findViewById(R.id.tv_open_store).performClick();
        final EnterpriseDebitOverallActivity overall = Robolectric.buildActivity(EnterpriseDebitOverallActivity.class,
                awaitStarted(type, EnterpriseDebitOverallActivity.class)).setup().get();
        await(() -> COMPANY.equals(overall.companyNameView.getText().toString()));
        assertEquals(overall.getString(R.string.label_enterprise_info_audit_success), overall.auditStatusView.getText().toString());

        // editing a saved company shows its type (sent as the type's ordinal) as text
        CompanyInfoBean saved = new CompanyInfoBean();
        saved.status = 2;
        saved.companyType = "1";
        AddEnterPriseInfoActivity edit = Robolectric.buildActivity(AddEnterPriseInfoActivity.class,
                new Intent().putExtra("enterprise_info", saved)).setup().get();
        assertEquals("个体工商户", edit.companyTypeView.getText().toString());
    }

    /** Debit vehicle: card type, then the plate the server checked is the plate of the photo step. */
    @Test
    public void checkedPlateGoesOnToThePhotoStep() throws Exception {
        CompanyInfoBean company = new CompanyInfoBean();
        company.companyName = COMPANY;
        company.status = 1;
        final EnterpriseDebitTypeActivity type = Robolectric.buildActivity(EnterpriseDebitTypeActivity.class,
                new Intent().putExtra("enterprise_bean", company)).setup().get();
        await(() -> type.cardTypeList.getChildCount() > 1);
        type.cardTypeList.getChildAt(1).performClick();

        EnterpriseDebitCheckPlateActivity plate = Robolectric.buildActivity(EnterpriseDebitCheckPlateActivity.class,
                awaitStarted(type, EnterpriseDebitCheckPlateActivity.class)).setup().get();
        plate.plateView.getEtInfo().setText("贵A12345");
        plate.colorView.setRightTextInfo("蓝色");
        plate.nextButton.performClick();
        Intent next = awaitStarted(plate, EnterpriseDebitUploadPicActivity.class);
        assertEquals("贵A12345", ((CompanyCarBean) next.getSerializableExtra("enterprise_car_bean")).vanNumber);

        // the driving licence photo is read (the stand-in recognises no text): the plate stays the checked one
        final EnterpriseDebitUploadPicActivity upload = Robolectric.buildActivity(EnterpriseDebitUploadPicActivity.class, next).setup().get();
        upload.travelLicenseImage.performClick();
        File photo = File.createTempFile("licence", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        CropHelper.cropHandler.onCropped(Uri.fromFile(photo), photo.getPath());
        await(() -> "贵A12345".equals(upload.plateView.getRightEditInfo()));
    }

    private void addApplicant(String companyId, String name, String idCard) throws Exception {
        server.post("/mobile/add-credit-applicant", "companyId", companyId, "applyName", name, "applyIdCard", idCard);
    }

    /** Bill card: the company's applicants are listed once, however often the list is reloaded. */
    @Test
    public void applicantListShowsEachApplicantOnce() throws Exception {
        addApplicant("77", "li", "11010519491231002X");
        addApplicant("77", "wang", "520102199002024569");
        OpenCardSession.companyInfo = new CompanyInfoBean();
        OpenCardSession.companyInfo.id = 77;
        EnBillApplicantListActivity list = Robolectric.buildActivity(EnBillApplicantListActivity.class).setup().get();
        final ListView rows = (ListView) list.findViewById(R.id.lv_charge_record);
        await(() -> rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);
        // scrolled to the end: the footer loads the (unpaged) list again
        rows.scrollListBy(rows.getHeight());
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
    }

    /** Card write for a car with a card: with no OBU chosen yet, the OBU choice hands the read card's result back. */
    @Test
    public void obuChoiceForwardsTheReadCardResult() throws Exception {
        CacheStore.remove("ObuDevice");
        EnterpriseDebitOverallActivity overall = Robolectric.buildActivity(EnterpriseDebitOverallActivity.class).setup().get();
        CompanyCarBean car = new CompanyCarBean();
        car.cardName = "黔通卡";
        car.cardType = "5201";
        overall.onCompanyCarSelected(car);
        ShadowActivity.IntentForResult choose = shadowOf(overall).getNextStartedActivityForResult();
        assertEquals(ChooseObuActivity.class.getName(), choose.intent.getComponent().getClassName());

        ChooseObuActivity obu = Robolectric.buildActivity(ChooseObuActivity.class, choose.intent).setup().get();
        obu.findViewById(R.id.ll_ju_li).performClick();
        Intent read = shadowOf(obu).getNextStartedActivity();
        assertEquals(EtcBluetoothReadCardActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("ENTERPRISE_OPEN_CARD", read.getAction());
        assertTrue((read.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        // a read that comes back without a card leaves the overview as it was
        shadowOf(overall).receiveResult(choose.intent, Activity.RESULT_OK, new Intent());
        assertFalse(overall.isFinishing());
    }
}
