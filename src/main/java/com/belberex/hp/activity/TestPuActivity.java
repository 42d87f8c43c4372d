/*
 * Test screen whose rows come from the pu_test array; a tapped row is matched to the command code
 * at the same index in commandCodes. A few codes flip a local flag and send the new state through
 * a DeviceCommandSender method, five only show a pending toast, and the rest send the raw code
 * with sendCommand. The flags live only in this activity, so they start over each time it is
 * created.
 */
package com.belberex.hp.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belberex.hp.R;
import com.belberex.hp.util.DeviceCommandSender;
import com.belberex.hp.util.ToastUtils;

public class TestPuActivity extends BaseActivity {

    /**
     * Paired with pu_test rows by index, so both must keep the same order; a row past the end of
     * this array throws. Values above 0x7F need a byte cast because Java bytes are signed.
     */
    byte[] commandCodes = {
            0x09, 0x0A, 0x0C, 0x0D, 0x10, 0x12,
            0x13, 0x14, 0x16, 0x17, 0x18, 0x19,
            0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F,
            0x20, 0x21, 0x22, 0x23, 0x24, 0x25,
            0x26, 0x27, 0x28, 0x29, 0x2A, 0x2B,
            0x2C, 0x2D, 0x2E, 0x2F, 0x31, 0x32,
            0x33, 0x39, (byte) 0xF6, (byte) 0xF4,
            (byte) 0xF2, (byte) 0xF0, (byte) 0xEE, (byte) 0xEC
    };

    private boolean led = false;
    private boolean fan = false;
    private boolean nightLight = false;
    private boolean beep = false;
    /**
     * Starts at 2, so the first toggleMode call sends 1.
     */
    private int mode = 2;
    private boolean vibrate = false;

    @Override
    public void initView() {
        setContentView(R.layout.activity_test_pu);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, getResources().getTextArray(R.array.pu_test));
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        ((ListView) findViewById(R.id.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A byte switch with int case constants; the cast entries such as (byte) 0xF6
                // match no case and go to default.
                switch (commandCodes[position]) {
                    case 0x09:
                        toggleLed();
                        break;
                    case 0x0A:
                    case 0x17:
                    case 0x18:
                    case 0x19:
                    case 0x1A:
                        // These five codes send nothing.
                        showPending();
                        break;
                    case 0x0C:
                        toggleFan();
                        break;
                    case 0x1B:
                        playAudio();
                        break;
                    case 0x1F:
                        toggleNightLight();
                        break;
                    case 0x21:
                        toggleBeep();
                        break;
                    case 0x23:
                        toggleMode();
                        break;
                    case 0x2A:
                        changePassword();
                        break;
                    case 0x2E:
                        toggleVibrate();
                        break;
                    default:
                        // Every code without its own case is sent unchanged.
                        DeviceCommandSender.sendCommand(commandCodes[position]);
                        break;
                }
            }

        });
    }

    @Override
    public void bindEvent() {
    }

    @Override
    public void initData() {
    }

    private void showPending() {
        ToastUtils.showLong("待处理命令");
    }

    private void toggleLed() {
        // The flag is flipped before sending, so the first tap sends 0x01.
        led = !led;
        DeviceCommandSender.sendStatus(led ? 0x01 : 0x00);
    }

    private void toggleFan() {
        fan = !fan;
        DeviceCommandSender.sendLevel(fan ? 0x01 : 0x00);
    }

    private void playAudio() {
        DeviceCommandSender.sendAudioFile("c7006051df01_60321_20160921165251413.amr");
    }

    private void toggleNightLight() {
        nightLight = !nightLight;
        // Unlike the other toggles, this one passes the flag as a boolean.
        DeviceCommandSender.sendLedState(nightLight);
    }

    private void toggleBeep() {
        beep = !beep;
        DeviceCommandSender.sendAudioStatus(beep ? 0x01 : 0x00);
    }

    private void toggleMode() {
        // Alternates between 1 and 2; any other value is replaced by 1.
        mode = (mode == 1) ? 2 : 1;
        DeviceCommandSender.sendAlarmStatus(mode);
    }

    private void changePassword() {
        // The same fixed string is passed as both arguments.
        DeviceCommandSender.sendPasswordChange("PASSWORD_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
    }

    private void toggleVibrate() {
        vibrate = !vibrate;
        DeviceCommandSender.sendRelayStatus(vibrate ? 0x01 : 0x00);
    }


}
