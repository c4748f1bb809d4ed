/*
 * Collects a vehicle's registration details for an enterprise card application, prefills them from
 * a car bean, checks them and passes them on. bindViews binds the fields, picks the bean through
 * loadCarInfo and copies its values into the views, while bindListeners wires the plate, colour
 * and date pickers and the two buttons. On a button press validateForm runs first, then submit
 * copies every view back into the same carBean and, by showModel, either hands it to the phone
 * check screen (0) or sends it through OpenCardHelper.submitCarBill (1). The two Calendar fields
 * hold the dates shown, so each picker reopens on the last chosen or loaded day.
 */
package com.solnorix.etc.open;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.dialog.ListItemClickListener;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.activity.plate_number.ChoosePlateNumberActivity;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.etc.model.entities.EtcBillAddCarBean;
import com.solnorix.etc.utils.EnBillCarFrontColorEnum;
import com.solnorix.etc.utils.EnBillPlateColorEnum;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class EnBillAddCarActivity extends BaseActivity {
	// 车牌
	TextView plateNumberView;
	// 车牌颜色
	TextView plateColorView;
	// 车辆类型
	EditText carTypeInput;
	// 车主
	EditText carOwnerInput;
	// 地址
	EditText contactAddressInput;
	// 用途性质
	EditText usePropertyInput;
	// 品牌型号
	EditText modelInput;
	// 车辆识别代号
	EditText identifyCodeInput;
	// 发动机号
	EditText engineInput;
	// 注册日期
	TextView registerDateView;
	// 发证日期
	TextView issueDateView;
	// 车头颜色
	TextView carHeadColorView;
	// 车长
	EditText carLengthInput;
	// 车宽
	EditText carWidthInput;
	// 车高
	EditText carHeightInput;
	// 轴距
	EditText wheelbaseInput;
	// 轴数
	EditText axleInput;
	// 轮胎数
	EditText wheelsInput;
	// 核准载人数
	EditText seatsInput;
	Button finishButton;
	Button addContinueButton;

	/**
	 * Single bean shared by loading and submitting: loadCarInfo picks it, bindViews shows it,
	 * fillBeanFromInputs overwrites its fields from the views, and it is what gets forwarded or
	 * submitted.
	 */
	private EtcBillAddCarBean carBean;
	/**
	 * Seed and store the picker dates; both start at the current day and move to the bean's dates
	 * only when those parse.
	 */
	private Calendar issueDateCalendar;
	private Calendar registerDateCalendar;
	/**
	 * One pattern both parses the bean's stored dates and formats picked ones, e.g. 14 March 2020
	 * becomes "2020-03-14", so shown and sent dates keep one form.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	// 整车质量
	EditText totalMassInput;
	// 整备质量
	EditText maintenanceMassInput;
	// 核定载质量
	EditText approvedLoadNumInput;
	// 准牵引总质量
	EditText tractionTotalMassInput;

	/**
	 * 0 means the bean comes from the session and goes on to the phone check screen; 1 means it
	 * arrives in the intent extras and is submitted directly. Read from the "bill_car_show_model"
	 * extra, which yields 0 when absent.
	 */
	private int showModel = 0;

	@Override
	protected int getTitleRes() {
		return R.string.certificate_info;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.activity_enterprise_bill_add_car;
	}

	@Override
	protected void bindViews() {
		super.bindViews();

		plateNumberView = (TextView) findViewById(R.id.tv_plate_number);
		plateColorView = (TextView) findViewById(R.id.tv_plate_color);
		carTypeInput = (EditText) findViewById(R.id.et_car_type);
		carOwnerInput = (EditText) findViewById(R.id.et_car_owner);
		contactAddressInput = (EditText) findViewById(R.id.et_contact_address);
		usePropertyInput = (EditText) findViewById(R.id.et_use_property);
		modelInput = (EditText) findViewById(R.id.et_model);
		identifyCodeInput = (EditText) findViewById(R.id.et_identify_code);
		engineInput = (EditText) findViewById(R.id.et_engine);
		registerDateView = (TextView) findViewById(R.id.tv_register_date);
		issueDateView = (TextView) findViewById(R.id.tv_issue_date);
		carHeadColorView = (TextView) findViewById(R.id.tv_car_head_color);
		carLengthInput = (EditText) findViewById(R.id.et_car_length);
		carWidthInput = (EditText) findViewById(R.id.et_car_width);
		carHeightInput = (EditText) findViewById(R.id.et_car_height);
		wheelbaseInput = (EditText) findViewById(R.id.et_car_wheelbase);
		axleInput = (EditText) findViewById(R.id.et_car_axle);
		wheelsInput = (EditText) findViewById(R.id.et_car_wheels);
		seatsInput = (EditText) findViewById(R.id.et_approved_load_person_number);
		finishButton = (Button) findViewById(R.id.btn_finish_add);
		addContinueButton = (Button) findViewById(R.id.btn_add_continue);
		totalMassInput = (EditText) findViewById(R.id.et_total_mass);
		maintenanceMassInput = (EditText) findViewById(R.id.et_maintenance_mass);
		approvedLoadNumInput = (EditText) findViewById(R.id.et_approved_load_num);
		tractionTotalMassInput = (EditText) findViewById(R.id.et_traction_total_mass);

		// Registers this screen with the session; onDestroy removes it again, so the two calls
		// stay paired with the lifecycle.
		OpenCardSession.addActivity(activity);
		// Must run before the view filling below, since it decides which bean, if any, carBean
		// holds.
		loadCarInfo(getIntentExtras());
		// Attached before the fields are filled, so a stored VIN in lower case is shown
		// upper-cased when setText runs below.
		bindIdentifyCodeUppercase();

		issueDateCalendar = Calendar.getInstance();
		registerDateCalendar = Calendar.getInstance();

		if (carBean != null) {
			plateNumberView.setText(carBean.vanNumber);
			carTypeInput.setText(carBean.vehicleType);
			carOwnerInput.setText(carBean.owner);
			contactAddressInput.setText(carBean.address);
			usePropertyInput.setText(carBean.useCharacter);
			modelInput.setText(carBean.model);
			identifyCodeInput.setText(carBean.vin);
			engineInput.setText(carBean.engineNo);
			registerDateView.setText(carBean.registerDate);
			issueDateView.setText(carBean.issueDate);
			// A date not matching yyyy-MM-dd throws here and is only logged; the view still shows
			// the raw text, and a failed issue date also skips parsing the register date, leaving
			// that calendar on today.
			try {
				if (!TextUtils.isEmpty(carBean.issueDate)) {
					issueDateCalendar.setTime(dateFormat.parse(carBean.issueDate));
				}
				if (!TextUtils.isEmpty(carBean.registerDate)) {
					registerDateCalendar.setTime(dateFormat.parse(carBean.registerDate));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The bean stores colour codes; the views show the names the enums map them to, and
			// fillBeanFromInputs maps the names back with getParamByColor.
			if (!TextUtils.isEmpty(carBean.vanPlateColor)) {
				plateColorView.setText(EnBillPlateColorEnum.getColorByParam(carBean.vanPlateColor));
			}
			if (!TextUtils.isEmpty(carBean.vehicleFrontColor)) {
				carHeadColorView.setText(EnBillCarFrontColorEnum.getColorByParam(carBean.vehicleFrontColor));
			}

			// Numeric fields use 0 as unset, so a zero value leaves the input blank for the user
			// to fill.
			fillIntField(carBean.vehicleLength, carLengthInput);
			fillIntField(carBean.vehicleWidth, carWidthInput);
			fillIntField(carBean.vehicleHeight, carHeightInput);
			fillIntField(carBean.wheelbase, wheelbaseInput);
			fillIntField(carBean.axleNum, axleInput);
			fillIntField(carBean.wheelNum, wheelsInput);
			fillIntField(carBean.vehicleSeats, seatsInput);
			fillIntField(carBean.vehicleTotalMass, totalMassInput);
			fillIntField(carBean.vehicleMaintenanceMass, maintenanceMassInput);
			fillIntField(carBean.load, approvedLoadNumInput);
			fillIntField(carBean.permittedTowWeight, tractionTotalMassInput);

		} else {
			// No bean from the extras or the session: start an empty one so fillBeanFromInputs has
			// a target.
			carBean = new EtcBillAddCarBean();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		OpenCardSession.removeActivity(activity);
	}

	/**
	 * Writes the number as text only when non-zero, e.g. 4500 becomes "4500" while 0 leaves the
	 * field empty and its hint visible.
	 */
	private void fillIntField(int value, EditText view) {
		if (value != 0) {
			view.setText(String.valueOf(value));
		}
	}

	/**
	 * Chooses the bean by mode: mode 1 reads the serialized bean from the "bill_car_input_info"
	 * extra, mode 0 or a missing bundle takes the session's car bill, and any other mode leaves
	 * carBean as it was. A bean found here is stamped with the card product type, the session
	 * applicant's id and, when company info exists, the company id, before the form is shown or
	 * submitted.
	 */
	private void loadCarInfo(Bundle bundle) {
		EtcBillAddApplicantBean applicant = OpenCardSession.getApplicantBill();
		if (bundle != null) {
			showModel = bundle.getInt("bill_car_show_model");
			if (showModel == 1) {
				carBean = (EtcBillAddCarBean) bundle.getSerializable("bill_car_input_info");
			} else if (showModel == 0) {
				carBean = OpenCardSession.getCarBill();
			}
		} else {
			carBean = OpenCardSession.getCarBill();
		}
		if (carBean != null) {
			carBean.productType = OpenCardHelper.loadBillCardType();
			carBean.creditApplicantId = applicant.id;
			if (OpenCardSession.companyInfo != null) {
				carBean.companyInfoId = String.valueOf(OpenCardSession.companyInfo.id);
			}
		}
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();
		// The left button closes the screen without keeping input; the right button does nothing.
		titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
			@Override public void onLeftBtnClick(View v) {
				finish();
			}

			@Override public void onRightBtnClick(View v) {

			}
		});

		// 选车牌
		plateNumberView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Passes the current plate so the chooser can start from it; the chosen plate
				// comes back through onActivityResult.
				openPlateChooser(plateNumberView.getText().toString());
			}
		});

		plateColorView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
				// Not cancelable, so the dialog closes only when a colour is picked; the picked
				// name, not its code, is written to the view.
				dialog.withTitle(getString(R.string.please_choose_plate_color)).withItems(getPlateColorList()).withCancelable(false).withVisibleItemCount(6).withOnItemClickListener(
						new ListItemClickListener() {
							@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
								plateColorView.setText(getPlateColorList().get(position));
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});

		issueDateView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Opens on the date held in issueDateCalendar, so a reopened picker shows the last
				// chosen or loaded date.
				new DatePickerDialog(activity,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
								try {
									issueDateCalendar.set(Calendar.YEAR, year);
									// The picker's month is 0-based, as Calendar.MONTH expects, so
									// it is set without adjustment.
									issueDateCalendar.set(Calendar.MONTH, month);
									issueDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
									issueDateView.setText(dateFormat.format(issueDateCalendar.getTime()));
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						},
						issueDateCalendar.get(Calendar.YEAR),
						issueDateCalendar.get(Calendar.MONTH),
						issueDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		registerDateView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Same flow as the issue date, against registerDateCalendar and its own view.
				new DatePickerDialog(activity,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
								try {
									registerDateCalendar.set(Calendar.YEAR, year);
									registerDateCalendar.set(Calendar.MONTH, month);
									registerDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
									registerDateView.setText(dateFormat.format(registerDateCalendar.getTime()));
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						},
						registerDateCalendar.get(Calendar.YEAR),
						registerDateCalendar.get(Calendar.MONTH),
						registerDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		carHeadColorView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
				// Same pattern as the plate colour dialog, using the front-colour names.
				dialog.withTitle(getString(R.string.please_choose_car_head_color)).withItems(getCarFrontColorList()).withCancelable(false).withVisibleItemCount(6).withOnItemClickListener(
						new ListItemClickListener() {
							@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
								carHeadColorView.setText(getCarFrontColorList().get(position));
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});

		addContinueButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Both buttons go through the same validate-then-submit path; submit runs only
				// after every check in validateForm passes.
				if (validateForm()) {
					submit(true);
				}
			}
		});

		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (validateForm()) {
					submit(true);
				}
			}
		});

	}

	/**
	 * The chooser receives the current plate and a length cap of 8 characters.
	 */
	private void openPlateChooser(String number) {
		Intent intent = new Intent(this, ChoosePlateNumberActivity.class);
		intent.putExtra("plate_number_extra", number);
		intent.putExtra("max_length", 8);
		startActivityForResult(intent, CHOOSE_PLATE_NUMBER_REQUEST);
	}

	private List<String> getPlateColorList() {
		return EnBillPlateColorEnum.getColorList();
	}

	private List<String> getCarFrontColorList() {
		return EnBillCarFrontColorEnum.getColorList();
	}

	/**
	 * Checks fields top to bottom and stops at the first failure, showing its toast and turning
	 * that field's hint red; fields that pass are reset to the normal colour. Besides emptiness,
	 * the VIN must be upper-case letters and digits only and the engine number at least 6
	 * characters.
	 */
	private boolean validateForm() {
		if (checkNotEmpty(plateNumberView, R.string.please_input_plate_number)) return false;
		if (checkNotEmpty(carTypeInput, R.string.please_input_car_vehicle_license_value)) return false;
		if (checkNotEmpty(carOwnerInput, R.string.open_card_car_own_is_empty)) return false;
		if (checkNotEmpty(contactAddressInput, R.string.please_input_address)) return false;
		if (checkNotEmpty(usePropertyInput, R.string.please_input_use_character)) return false;
		if (checkNotEmpty(modelInput, R.string.please_input_vehicle_brand)) return false;
		String identifyCode = identifyCodeInput.getText().toString();
		if (TextUtils.isEmpty(identifyCode) || !isValidIdentifyCode(identifyCode)) {
			// Here the typed text turns red too, not just the hint; the uppercase watcher means
			// typed lower-case letters never reach this check.
			identifyCodeInput.setHintTextColor(getResources().getColor(R.color.c9_red_color));
			identifyCodeInput.setTextColor(getResources().getColor(R.color.c9_red_color));
			OpenCardHelper.showToastRes(R.string.wrong_input_identify_num_type);
			return false;
		} else {
			identifyCodeInput.setHintTextColor(getResources().getColor(R.color.color_AC7));
			identifyCodeInput.setTextColor(getResources().getColor(R.color.color_AC7));
		}
		if (checkNotEmpty(engineInput, R.string.please_input_engine_num)) return false;
		// Counts characters, so "12345" fails with the minimum-length toast and "123456" passes.
		if (engineInput.getText().toString().length() < 6) {
			engineInput.setTextColor(getResources().getColor(R.color.c9_red_color));
			OpenCardHelper.showToastRes(R.string.input_engine_num_min);
			return false;
		} else {
			engineInput.setTextColor(getResources().getColor(R.color.color_AC7));
		}
		if (checkNotEmpty(registerDateView, R.string.please_input_register_date)) return false;
		if (checkNotEmpty(issueDateView, R.string.please_input_issue_date)) return false;
		if (checkNotEmpty(carHeadColorView, R.string.please_choose_car_head_color)) return false;
		if (checkNotEmpty(carLengthInput, R.string.please_input_car_long)) return false;
		if (checkNotEmpty(carWidthInput, R.string.please_input_car_width)) return false;
		if (checkNotEmpty(carHeightInput, R.string.please_input_car_height)) return false;
		if (checkNotEmpty(wheelbaseInput, R.string.toast_input_wheelbase)) return false;
		if (checkNotEmpty(axleInput, R.string.please_input_car_alex_value)) return false;
		if (checkNotEmpty(wheelsInput, R.string.please_input_car_wheels_value)) return false;
		if (checkNotEmpty(seatsInput, R.string.please_input_nuclear_carrier_brand)) return false;
		if (checkNotEmpty(totalMassInput, R.string.please_input_car_total_value)) return false;

		if (checkNotEmpty(maintenanceMassInput, R.string.please_input_car_servicing_value)) return false;

		if (checkNotEmpty(approvedLoadNumInput, R.string.toast_input_approved_load_mass)) return false;

		if (checkNotEmpty(tractionTotalMassInput, R.string.toast_input_traction_total_mass)) return false;

		return true;
	}

	/**
	 * Returns true when the view is empty, which is why every caller returns false on true.
	 */
	private boolean checkNotEmpty(TextView v, @StringRes int stringMessage) {
		if (TextUtils.isEmpty(v.getText().toString())) {
			OpenCardHelper.showToastRes(stringMessage);
			v.setHintTextColor(getResources().getColor(R.color.c9_red_color));
			return true;
		} else {
			v.setHintTextColor(getResources().getColor(R.color.color_AC7));
			return false;
		}
	}

	// 组装结果,不做校验,提交时调用.
	private void fillBeanFromInputs() {
		// Colours are turned back into codes and numbers parsed with parseIntOrZero, so a blank
		// numeric field becomes 0, which fillIntField later shows as blank again.
		carBean.vanNumber = plateNumberView.getText().toString();
		carBean.vanPlateColor = EnBillPlateColorEnum.getParamByColor(plateColorView.getText().toString());
		carBean.vehicleType = carTypeInput.getText().toString();
		carBean.owner = carOwnerInput.getText().toString();
		carBean.address = contactAddressInput.getText().toString();
		carBean.useCharacter = usePropertyInput.getText().toString();
		carBean.model = modelInput.getText().toString();
		carBean.vin = identifyCodeInput.getText().toString();
		carBean.engineNo = engineInput.getText().toString();
		carBean.registerDate = registerDateView.getText().toString();
		carBean.issueDate = issueDateView.getText().toString();
		carBean.vehicleFrontColor = EnBillCarFrontColorEnum.getParamByColor(carHeadColorView.getText().toString());
		carBean.vehicleLength = parseIntOrZero(carLengthInput.getText().toString());
		carBean.vehicleWidth = parseIntOrZero(carWidthInput.getText().toString());
		carBean.vehicleHeight = parseIntOrZero(carHeightInput.getText().toString());
		carBean.wheelbase = parseIntOrZero(wheelbaseInput.getText().toString());
		carBean.axleNum = parseIntOrZero(axleInput.getText().toString());
		carBean.wheelNum = parseIntOrZero(wheelsInput.getText().toString());
		carBean.vehicleSeats = parseIntOrZero(seatsInput.getText().toString());

		carBean.vehicleTotalMass = parseIntOrZero(totalMassInput.getText().toString());
		carBean.vehicleMaintenanceMass = parseIntOrZero(maintenanceMassInput.getText().toString());
		carBean.load = parseIntOrZero(approvedLoadNumInput.getText().toString());
		carBean.permittedTowWeight = parseIntOrZero(tractionTotalMassInput.getText().toString());

	}

	/**
	 * Returns 0 for empty text and for anything Integer.valueOf rejects, such as "12.5" or
	 * "3000000000", which overflows int; the exception is only logged.
	 */
	private int parseIntOrZero(String input) {
		int result = 0;
		try {
			if (!TextUtils.isEmpty(input)) {
				result = Integer.valueOf(input);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Records the tracking event, copies the form into carBean, then branches on showModel; a mode
	 * other than 0 or 1 does nothing further.
	 */
	private void submit(boolean isAddCar) {
		OpenCardHelper.trackEtcData("etc_hcb_charge_card_clzjxxqr");
		fillBeanFromInputs();
		switch (showModel) {
			case 0:
				goToCheckPhone();
				break;
			case 1:
				submitRemote();
				break;
			default:
		}
	}

	/**
	 * Forwards the filled bean under the same keys loadCarInfo reads, keeping the mode so the next
	 * screen knows the source.
	 */
	private void goToCheckPhone() {
		Bundle bundle = new Bundle();
		bundle.putInt("bill_car_show_model", showModel);
		bundle.putSerializable("bill_car_input_info", carBean);
		launchActivityWithExtras(activity, EnBillCheckPhoneActivity.class, bundle);
	}

	private void submitRemote() {
		// On success it passes 701 to the helper's listeners and closes every activity registered
		// in the session; the status and error callbacks do nothing here.
		OpenCardHelper.submitCarBill(showModel, activity, carBean, new TaskCallback<Void>() {
			@Override public void onStatus(TaskResult.Status status) { }

			@Override
			public void onResult(Void result) {
				OpenCardHelper.notifyListeners(701);
				OpenCardSession.finishAllActivities();
			}

			@Override public void onError(ErrorCode error) { }
		});
	}

	/**
	 * Request code matched in onActivityResult to recognise the plate chooser's reply.
	 */
	private final static int CHOOSE_PLATE_NUMBER_REQUEST = 0x00000a6;

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful reply carrying data updates the plate; a cancelled chooser keeps the
		// old text.
		if (requestCode == CHOOSE_PLATE_NUMBER_REQUEST && resultCode == RESULT_OK && data != null) {
			String plateNumber = data.getStringExtra("plate_number_extra");
			plateNumberView.setText(plateNumber);
		}
	}

	// 验证车辆识别码
	private boolean isValidIdentifyCode(String identifyCode) {
		// Needs at least one character, all digits or upper-case A-Z: "LSVAB123" passes, "lsv-1"
		// fails.
		String regEx = "^[0-9A-Z]+$";
		return identifyCode.matches(regEx);
	}

	private void bindIdentifyCodeUppercase() {
		identifyCodeInput.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			// setText here fires this watcher again, but the second pass finds the text already
			// upper case and stops, so it cannot loop; the cursor is then put back at the end.
			@Override public void afterTextChanged(Editable s) {
				try {
					String code = identifyCodeInput.getText().toString();
					if (!TextUtils.isEmpty(code)) {
						String upperCode = code.toUpperCase();
						if (!upperCode.equals(code)) {
							identifyCodeInput.setText(upperCode);
							identifyCodeInput.setSelection(upperCode.length());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override public String getPageName() {
		return getString(R.string.charge_card_vehicle_information_affirm_page);
	}

	@Override public String getPageId() {
		return getString(R.string.pv_business_module);
	}
}
