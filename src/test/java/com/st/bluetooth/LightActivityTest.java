/*
 * Scenarios for the control screen, each opened on a connected board through AppRun. They cover
 * choosing and saving the board type, switching power, dimming with the dial, reading status
 * packets, leaving with Back and reacting to Bluetooth being turned off. The board's on state and
 * level are checked after each step. ACTION_DATA_WRITE broadcasts on the application show how many
 * writes the app sent. A last test calls getIntensity and applyLightness directly, without
 * starting the screen.
 */
package com.st.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.Constant.CircularSeekBar;
import com.st.bluetooth.View.LightActivity;
import com.st.smartplug.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LightActivityTest extends AppRun {
    private LightActivity light;

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Opens the control screen for the new board and confirms the type at that index. */
    private void openAs(int typeIndex) throws Exception {
        light = openControlScreen();
        // Picking an item opens a confirmation dialog, and its positive button accepts the type.
        shadowOf(latestDialog()).clickOnItem(typeIndex);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private void press(int id) {
        light.findViewById(id).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) light.findViewById(id)).getText().toString().trim();
    }

    private int shownIcon() {
        // Compares the resource id the power image was created from, which shows both the type and
        // the on or off state.
        return shadowOf(((ImageView) light.findViewById(R.id.whitepower_button)).getDrawable()).getCreatedFromResId();
    }

    private String storedType() {
        String json = application.getSharedPreferences("MySharePref", Context.MODE_PRIVATE).getString("DeviceList", "");
        // Strips the one-entry JSON object keyed by the board's address, leaving the stored type
        // name; this works only while the preference holds exactly that single entry.
        return json.replace("{\"02:80:E1:00:34:12\":\"", "").replace("\"}", "");
    }

    private CircularSeekBar dial() {
        return light.findViewById(R.id.circularSeekBar1);
    }

    /** A finger down and up on the dial's ring at the given progress. */
    private void touchDial(int progress) {
        CircularSeekBar dial = dial();
        // 3.6 degrees per progress step gives an angle clockwise from the top, as CircularSeekBar
        // measures it; 43 gives 154.8 degrees.
        double angle = Math.toRadians(progress * 3.6);
        // A third of the width keeps the point inside the view; the dial reads only the angle, not
        // the distance.
        float radius = dial.getWidth() / 3f;
        float x = dial.getWidth() / 2f + radius * (float) Math.sin(angle);
        float y = dial.getHeight() / 2f - radius * (float) Math.cos(angle);
        // DOWN and UP at the same point make a single progress change, wrapped in start and stop
        // tracking calls.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    private long commandsWritten() {
        // Each finished write broadcasts ACTION_DATA_WRITE, so counting those broadcasts counts
        // the commands sent.
        return shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> BluetoothLeService.ACTION_DATA_WRITE.equals(intent.getAction())).count();
    }

    private long bluetoothStateReceivers() {
        // Only receivers whose class is nested in LightActivity count, so receivers registered
        // elsewhere are left out.
        return shadowOf(application).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).stream()
                .filter(receiver -> receiver.getClass().getEnclosingClass() == LightActivity.class).count();
    }

    private void receive(byte[] packet) {
        // Delivers a packet the same way the service does after a notification.
        light.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).putExtra(BluetoothLeService.EXTRA_DATA, packet));
        idle(0);
    }

    @Test
    public void aNewBoardAsksForItsTypeUntilConfirmed() throws Exception {
        light = openControlScreen();
        AlertDialog types = latestDialog();
        assertEquals("Select Device Type", title(types));
        // Six types are offered; index 1 is fan and index 3 is meter.
        assertEquals(6, shadowOf(types).getItems().length);
        shadowOf(types).clickOnItem(1);
        assertEquals("Confirm fan as device type ?", title(latestDialog()));
        // Declining the confirmation reopens the type list, so the screen stays blocked until a
        // type is accepted.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("Select Device Type", title(latestDialog()));

        shadowOf(latestDialog()).clickOnItem(3);
        assertEquals("Confirm meter as device type ?", title(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // For a meter the off icon shows, the dial is hidden, and the choice is saved under the
        // board's address.
        assertEquals(R.drawable.electricmeter_off, shownIcon());
        assertEquals(View.GONE, dial().getVisibility());
        assertEquals("meter", storedType());
    }

    @Test
    public void aKnownBoardShowsItsStoredTypeAtOnce() throws Exception {
        application.getSharedPreferences("MySharePref", Context.MODE_PRIVATE).edit()
                .putString("DeviceList", "{\"02:80:E1:00:34:12\":\"refrigerator\"}").commit();
        light = openControlScreen();
        // With a stored type no type list appears; the latest dialog is a progress dialog instead.
        assertTrue(latestDialog() instanceof ProgressDialog);
        assertEquals(R.drawable.refrigerator_off, shownIcon());
        assertEquals(View.GONE, dial().getVisibility());
    }

    @Test
    public void powerButtonSwitchesTheBoardAndItsReadingsShow() throws Exception {
        openAs(0);
        press(R.id.whitepower_button);
        assertTrue(board.isOn());
        // Switching on with a fresh dial at 100 sends level 10, the top step.
        assertEquals(10, board.getLevel());
        assertEquals(R.drawable.bulb_on, shownIcon());
        assertEquals("100%", text(R.id.percIntensity));

        // After the board runs for 3600 s, each expected energy equals its power, as one hour at
        // those powers gives.
        board.run(3600);
        idle(0);
        assertEquals("543", text(R.id.current_text));
        assertEquals("100", text(R.id.activepower_text));
        assertEquals("75", text(R.id.reactivepower_text));
        assertEquals("125", text(R.id.apparentpower_text));
        assertEquals("230", text(R.id.volt_text));
        assertEquals("100.0", text(R.id.activeenergy_text));
        assertEquals("75.0", text(R.id.reactiveenergy_text));
        assertEquals("125.0", text(R.id.apparentenergy_text));

        press(R.id.whitepower_button);
        assertFalse(board.isOn());
        assertEquals(R.drawable.bulb_off, shownIcon());
    }

    @Test
    public void dialSendsTheLevelOncePerStepAndOnlyWhileOn() throws Exception {
        openAs(0);
        // While the board is off, a touch at 43 is not kept: the dial stays at 100 and the board
        // stays off.
        touchDial(43);
        assertEquals(100, dial().getProgress());
        assertFalse(board.isOn());

        press(R.id.whitepower_button);
        long before = commandsWritten();
        touchDial(43);
        // While on, 43 is moved up to the next step, 50, and level 5 is sent once.
        assertEquals(50, dial().getProgress());
        assertEquals("50%", text(R.id.percIntensity));
        assertEquals(5, board.getLevel());
        assertEquals(before + 1, commandsWritten());
        touchDial(45);
        // 45 falls in the same step as 43, so no second command is written.
        assertEquals(before + 1, commandsWritten());
    }

    @Test
    public void dimmableTypesTurnOnAtTheDialLevelOrFullAndOthersAtFull() throws Exception {
        openAs(0);
        press(R.id.whitepower_button);
        // Dialling to 0 while on sends level 0; switching off and on again then starts at full
        // level 10, with the dial back at 100.
        touchDial(0);
        assertEquals(0, board.getLevel());
        press(R.id.whitepower_button);
        press(R.id.whitepower_button);
        assertEquals(10, board.getLevel());
        assertEquals(100, dial().getProgress());

        touchDial(43);
        press(R.id.whitepower_button);
        // The type changes while the board is off; switching a refrigerator on uses level 10, even
        // though the dial was last set to 43.
        shadowOf(light).clickMenuItem(R.id.action_refrigerator);
        press(R.id.whitepower_button);
        assertTrue(board.isOn());
        assertEquals(10, board.getLevel());
    }

    @Test
    public void menuChangesAndSavesTheType() throws Exception {
        openAs(0);
        shadowOf(light).clickMenuItem(R.id.action_fan);
        assertEquals(R.drawable.fan_off, shownIcon());
        // Fan keeps the dial visible and ac hides it, and each choice is saved at once.
        assertEquals(View.VISIBLE, dial().getVisibility());
        assertEquals("fan", storedType());
        shadowOf(light).clickMenuItem(R.id.action_ac);
        assertEquals(R.drawable.ac_off, shownIcon());
        assertEquals(View.GONE, dial().getVisibility());
        assertEquals("ac", storedType());
    }

    @Test
    public void statusPacketsSyncTheScreenAndShortPacketsAreIgnored() throws Exception {
        openAs(0);
        // A 20-byte packet; the test expects these bytes to give 70%, 230 V and the on icon.
        byte[] status = new byte[20];
        status[0] = 4;
        status[16] = 30;
        status[17] = 2;
        status[18] = 7;
        status[19] = 1;
        receive(status);
        assertEquals(70, dial().getProgress());
        assertEquals("70%", text(R.id.percIntensity));
        assertEquals("230", text(R.id.volt_text));
        assertEquals(R.drawable.bulb_on, shownIcon());

        // An empty, an 18-byte and a 19-byte packet follow, and none of them changes the screen:
        // the current text stays empty and the voltage stays 230.
        receive(new byte[0]);
        receive(new byte[] {3, 45, 23, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        receive(new byte[] {4, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 2, 0});
        assertEquals("", text(R.id.current_text));
        assertEquals("230", text(R.id.volt_text));
    }

    @Test
    public void backAsksAndYesDisconnectsAndCloses() throws Exception {
        openAs(0);
        light.onBackPressed();
        assertEquals("Do you want to disconnect the BLE device ?", shadowOf(latestDialog()).getMessage().toString());
        // No keeps the screen open and the saved address in place.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(light.isFinishing());
        assertEquals("02:80:E1:00:34:12", service.getLastConnectedDevice("ADDRESS"));

        light.onBackPressed();
        // Yes shows a Disconnecting progress dialog, finishes the screen and clears the saved
        // address.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Disconnecting...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(light.isFinishing());
        assertEquals("", service.getLastConnectedDevice("ADDRESS"));
    }

    @Test
    public void bluetoothTurnedOffIsToldAndClosesTwoSecondsAfterTheDisconnect() throws Exception {
        openAs(0);
        // STATE_ON only raises a toast, ON.
        light.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        assertEquals("ON", toast());
        light.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        assertEquals("Bluetooth is turned off. ", toast());
        // After Bluetooth goes off, the screen waits for the disconnect and closes two seconds
        // after it: it is still open after one second and finishing after two.
        board.dropConnection();
        idle(1);
        assertFalse(light.isFinishing());
        idle(1);
        assertTrue(light.isFinishing());
    }

    @Test
    public void theBluetoothStateReceiverIsRemovedWhenTheScreenPausesAndCloses() throws Exception {
        openAs(0);
        // A pause and resume must leave exactly one receiver, so resume registers again only what
        // pause removed.
        controlScreen.pause().resume();
        assertEquals(1, bluetoothStateReceivers());
        // Destroying the screen leaves no Bluetooth state receiver behind.
        controlScreen.pause().stop().destroy();
        assertEquals(0, bluetoothStateReceivers());
    }

    @Test
    public void intensityStepsAndLightnessTints() {
        // Created with new rather than through Robolectric, since these two methods need no
        // running screen.
        LightActivity activity = new LightActivity();
        // Each pair is a progress and its expected level: 1..100 round up to tens, giving 1..10,
        // while 0 gives 0 and 101, outside the range, also gives 0.
        int[][] progressToLevel = {{0, 0}, {1, 1}, {10, 1}, {11, 2}, {100, 10}, {101, 0}};
        for (int[] pair : progressToLevel) {
            assertEquals(pair[1], activity.getIntensity(pair[0]));
        }
        // Positive lightness draws white over the image and negative draws black on top of it; 25
        // either way gives alpha 63, a quarter of 255 rounded down.
        assertEquals(new PorterDuffColorFilter(Color.argb(63, 255, 255, 255), PorterDuff.Mode.SRC_OVER), LightActivity.applyLightness(25));
        assertEquals(new PorterDuffColorFilter(Color.argb(63, 0, 0, 0), PorterDuff.Mode.SRC_ATOP), LightActivity.applyLightness(-25));
    }
}
