/*
 * Runs a calibration screen for a weighing sensor on the device passed in the hosting activity's
 * intent. Each button tap sends a one-byte command with an empty payload to that device through
 * DeviceCommander. Device replies come back as messages to a Handler that is registered with
 * MessageCenter on create and on resume, and cleared on pause. The handler alone sets sensorOpen
 * and fills in the weight, tare and result views, so the open/close toggle and the read buttons
 * depend on the device confirming each state change. A hidden calibrate button appears after three
 * quick taps on the title.
 */
package com.belberex.hp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.core.message.MessageCenter;
import com.belberex.hp.device.DeviceCommander;
import com.belberex.hp.device.protocol.CommandEncoder;
import com.belberex.hp.util.Logger;

/**
 * 
 * 称重传感器校准
 * 
 */
public class WeightSensorAdjustingFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Inflated once in onCreateView; every view field below is looked up inside it.
     */
    private View rootView; // 缓存Fragment view

    private ImageView backButton;

    private Button zeroButton, weighButton, tareButton, adjustButton, clearDataButton, hardwareTestButton;
    private TextView weighResultText, adjustResultText;
    private EditText weighValueEdit, tareValueEdit;

    private String TAG = "WeightSensorAdjustingFragment";

    /**
     * Mirrors the sensor state last reported by the device. Only the handler cases 1000 and 1001
     * change it, never a click, and it starts false, so the first tap on the toggle sends the open
     * command.
     */
    private boolean sensorOpen = false;

    /**
     * Target of every command sent from this screen; each send dereferences it.
     */
    private Device device;

    public boolean shouldKeepState() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity's intent must carry the Device under the extra "device". Without
        // it, device stays null and any later button tap fails on device.getDeviceId().
        device = (Device) getActivity().getIntent().getSerializableExtra("device");
        rootView = inflater.inflate(R.layout.layout_weight_sensor_adjusting, container, false);
        initViews();
        bindListeners();
        // Lets device replies reach handleMessage below; onResume registers the same handler again
        // after a pause.
        MessageCenter.getInstance().registerHandler(handler);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MessageCenter.getInstance().registerHandler(handler);
    }

    // Released before the screen that comes back registers its own handler on its resume.
    @Override
    public void onPause() {
        super.onPause();
        MessageCenter.getInstance().registerHandler(null);
    }

    public void bindListeners() {
        zeroButton.setOnClickListener(this);
        weighButton.setOnClickListener(this);
        tareButton.setOnClickListener(this);
        adjustButton.setOnClickListener(this);
        clearDataButton.setOnClickListener(this);
        hardwareTestButton.setOnClickListener(this);

        // 标题快速连击三次后显示校准按钮
        rootView.findViewById(R.id.common_title_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the count reaches 3 it is never reset, so further taps do nothing and the
                // button stays visible.
                if (clickCount < 3) {
                    clickCount++;
                    if (lastClickTime == 0) {
                        lastClickTime = System.currentTimeMillis();
                    } else {
                        // Measured from the first tap of the current run, not from the previous
                        // tap, so all three taps must fall within 500 ms.
                        boolean result = System.currentTimeMillis() - lastClickTime > 500;
                        if (result) {
                            clickCount = 1;
                            lastClickTime = System.currentTimeMillis();
                        } else if (clickCount == 3) {
                            rootView.findViewById(R.id.btn_adjust).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Must run before bindListeners, which uses the button fields assigned here.
     */
    public void initViews() {
        zeroButton = rootView.findViewById(R.id.btn_CZ);
        weighButton = rootView.findViewById(R.id.btn_get_weigh);
        tareButton = rootView.findViewById(R.id.btn_get_maopi);
        adjustButton = rootView.findViewById(R.id.btn_adjust);
        clearDataButton = rootView.findViewById(R.id.btn_clear_data);

        weighResultText = rootView.findViewById(R.id.txt_get_weigh_result);
        adjustResultText = rootView.findViewById(R.id.txt_adjust_result);
        weighValueEdit = rootView.findViewById(R.id.txt_weigh_value);
        tareValueEdit = rootView.findViewById(R.id.txt_maopi_value);
        hardwareTestButton = rootView.findViewById(R.id.btn_hardware_test);

        TextView title = rootView.findViewById(R.id.common_title_name);

        title.setText("称重校准");

        backButton = rootView.findViewById(R.id.common_title_button_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                // Called right after finish so the slide-right animation applies to this exit.
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs the
     * fragment, and UI updates run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000://称重模块打开
                    sensorOpen = true;
                    zeroButton.setText("关闭称重");
                    break;

                case 1001://称重模块关闭
                    sensorOpen = false;
                    zeroButton.setText("打开称重");
                    // Closing clears both readings so stale values are not shown for a closed
                    // sensor.
                    weighValueEdit.setText("");
                    tareValueEdit.setText("");
                    break;

                case 1002:
                    // msg.obj must be non-null. Its text gets a gram suffix, so a reply object of
                    // 125 shows as "125g".
                    weighValueEdit.setText(msg.obj.toString() + "g");
                    break;

                case 1003:
                    tareValueEdit.setText(msg.obj.toString() + "g");
                    // Only a tare reply reveals weighResultText and re-enables the calibrate
                    // button.
                    weighResultText.setVisibility(View.VISIBLE);
                    adjustButton.setEnabled(true);
                    break;

                case 1004://校准结果
                    adjustResultText.setText(msg.obj.toString());
                    break;
            }

        }
    };

    /**
     * Title-tap gesture state, read and written only by the title listener in bindListeners.
     */
    private int clickCount = 0;
    private long lastClickTime = 0L;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_CZ://打开关闭称重模块
                Logger.logDebug(TAG, "Weight Sensor open..");
                // The command byte is chosen from sensorOpen. Until the device confirms, repeated
                // taps resend the same command.
                if (!sensorOpen) {
                    DeviceCommander.send(device.getDeviceId(), CommandEncoder.encode((byte) 0xf6, ""));
                } else {
                    DeviceCommander.send(device.getDeviceId(), CommandEncoder.encode((byte) 0xf4, ""));
                }
                break;

            case R.id.btn_get_maopi://获取称重传感器毛皮值

                if (sensorOpen)
                    DeviceCommander.send(device.getDeviceId(), CommandEncoder.encode((byte) 0xf2, ""));
                else {
                    Toast.makeText(getActivity(), "获取毛皮失败，请打开称重传感器!", Toast.LENGTH_SHORT).show();
                    // A read attempt with the sensor closed also disables calibration, which only
                    // a later tare reply (case 1003) enables again.
                    adjustButton.setEnabled(false);
                }
                break;

            case R.id.btn_get_weigh://获取净重
                if (sensorOpen)
                    DeviceCommander.send(device.getDeviceId(), CommandEncoder.encode((byte) 0xf0, ""));
                else {
                    Toast.makeText(getActivity(), "称重失败，请打开称重传感器!", Toast.LENGTH_SHORT).show();
                    adjustButton.setEnabled(false);
                }
                break;

            case R.id.btn_adjust://校准
                // The outcome arrives later as message 1004 and is shown in adjustResultText.
                if (sensorOpen)
                    DeviceCommander.send(device.getDeviceId(), CommandEncoder.encode((byte) 0xee, ""));
                else {
                    Toast.makeText(getActivity(), "校准失败，请打开称重传感器!", Toast.LENGTH_SHORT).show();
                    adjustButton.setEnabled(false);
                }
                break;

            case R.id.btn_clear_data://清空数据
                clearData();
                break;

            case R.id.btn_hardware_test://硬件测试
                onHardwareTest();
                break;
        }
    }

    private void onHardwareTest() {
    }

    /**
     * Sent whether or not the sensor is open.
     */
    private void clearData() {
        DeviceCommander.send(device.getDeviceId(), CommandEncoder.encode((byte) 0xec, ""));
    }
}
