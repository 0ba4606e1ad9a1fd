/*
 * Exercises MainActivity under Robolectric: scanning through a scanner activity launched for
 * result, continuous relaunch, repeat counting, persistence across restarts, QR generation,
 * clipboard copy, clearing and Excel export. The helpers act as the user and the scanner: click()
 * presses a view and drains the main looper, answer() replies to a launch intent, and scan()
 * chains both with the relaunch delay. Every helper reads the shared activity field, which
 * restart() replaces, so assertions after a restart see only what the activity rebuilt from its
 * saved state.
 */
package com.example.myapplication16;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Text the result field shows while the list is empty; first start and the state after clear
     * are both checked against it.
     */
    private static final String PLACEHOLDER = "扫描结果将显示在这里";
    /**
     * Regex for a yyyy-MM-dd HH:mm:ss timestamp, matched against each list entry and each exported
     * time cell.
     */
    private static final String TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";
    private MainActivity activity;

    @Before
    public void setUp() {
        // Registers an external storage directory before the first activity is built, so the
        // export tests have a Downloads directory to write into and list.
        ShadowEnvironment.addExternalDir("external");
        restart();
    }

    private String text(int id) {
        // The cast to TextView also covers the EditText result field, since EditText extends
        // TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Drains work the click posted to the main looper, such as toasts and dialogs, before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private Intent launchedScan() {
        // Takes the next queued launch-for-result, so each launch is returned once; null means
        // nothing was launched since the last call.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    // The host's part: the scanner screen answers the intent it was launched with.
    private void answer(Intent scan, String contents) {
        Intent data = new Intent();
        data.putExtra(Intents.Scan.RESULT, contents);
        // A null answer becomes RESULT_CANCELED, as when the user backs out of the scanner;
        // otherwise RESULT_OK carries the text in the RESULT extra.
        shadowOf(activity).receiveResult(scan, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    private void scan(String... contents) {
        // Granting first makes the click launch the scanner directly instead of asking for the
        // camera permission.
        grantCamera();
        click(R.id.btn_scan);
        for (String content : contents) {
            answer(launchedScan(), content);
            // Waits the 500 ms after which the activity relaunches the scanner, so the next loop
            // pass has a fresh intent to answer; with no arguments the scanner is just left open.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private void clickDialog(AlertDialog dialog, String input) {
        ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void restart() {
        // setup() runs create, start and resume, so the new instance shows only what the previous
        // one persisted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstStartShowsPlaceholderAndRestartRestoresListAndCounts() {
        assertEquals(PLACEHOLDER, text(R.id.et_result));
        assertEquals("已扫描条码数量0", text(R.id.tv_count));
        assertEquals("已去重复数量0", text(R.id.tv_duplicate_count));
        // Three scans with one repeat; after the restart the list is unchanged and the counts read
        // 2 and 1.
        scan("A", "B", "A");
        String list = text(R.id.et_result);
        restart();
        assertEquals(list, text(R.id.et_result));
        assertEquals("已扫描条码数量2", text(R.id.tv_count));
        assertEquals("已去重复数量1", text(R.id.tv_duplicate_count));
    }

    @Test
    public void scanAsksForCameraThenScansContinuouslyUntilClosed() {
        click(R.id.btn_scan);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertEquals(100, request.requestCode);
        // Discards anything queued so far, so the launch checked next is the one made after the
        // grant.
        shadowOf(activity).clearNextStartedActivities();

        grantCamera();
        click(R.id.btn_scan);
        Intent scan = launchedScan();
        assertEquals("EAN_8,EAN_13,UPC_A,UPC_E,CODE_39,CODE_93,CODE_128,QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS));
        assertEquals("将二维码/条码放入框内，即可自动扫描\n脏污条码请尽量调整角度和距离\n按返回键结束连续扫描",
                scan.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        assertTrue(scan.getBooleanExtra(Intents.Scan.BEEP_ENABLED, false));
        assertFalse(scan.getBooleanExtra(Intents.Scan.TORCH_ENABLED, true));
        assertFalse(scan.getBooleanExtra(Intents.Scan.BARCODE_IMAGE_ENABLED, true));
        assertFalse(scan.getBooleanExtra(Intents.Scan.ORIENTATION_LOCKED, true));

        answer(scan, "A");
        assertTrue(text(R.id.et_result).matches("A-->" + TIME));
        assertEquals("已扫描条码数量1", text(R.id.tv_count));
        // The relaunch is timed exactly: nothing at 499 ms, a new launch at 500 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(launchedScan());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        scan = launchedScan();
        answer(scan, "B");
        // The newest entry is placed first, each as content, an arrow and the scan time.
        assertTrue(text(R.id.et_result).matches("B-->" + TIME + "\nA-->" + TIME));

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Cancelling ends continuous mode: a toast, and no relaunch even a full second later.
        answer(launchedScan(), null);
        assertEquals("连续扫描已结束", ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(launchedScan());
    }

    @Test
    public void torchScanStartsAfterGrantAndNotAfterRefusal() {
        // Without the grant, this click asks for the camera; the test then delivers request code
        // 100 results by hand.
        click(R.id.btn_scan_with_flash);
        shadowOf(activity).clearNextStartedActivities();
        String[] camera = {Manifest.permission.CAMERA};
        activity.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要相机权限才能扫码", ShadowToast.getTextOfLatestToast());
        assertNull(launchedScan());

        activity.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        // The launch after the grant carries the torch flag, so the activity remembers which
        // button asked for the permission.
        assertTrue(launchedScan().getBooleanExtra(Intents.Scan.TORCH_ENABLED, false));
    }

    @Test
    public void repeatIsDroppedAndCountedOnce() {
        scan("A", "B", "A");
        // Two lines remain because the second A is dropped rather than listed again.
        assertEquals(2, text(R.id.et_result).split("\n").length);
        assertEquals("已扫描条码数量2", text(R.id.tv_count));
        assertEquals("已去重复数量1", text(R.id.tv_duplicate_count));
    }

    @Test
    public void tapWhileScanningStopsTheRelaunch() {
        scan();
        Intent open = launchedScan();
        // A tap while the scanner is open only toasts, yet it also stops the relaunch that
        // answering A would otherwise trigger.
        click(R.id.btn_scan_with_flash);
        assertEquals("请按返回键退出当前扫描界面", ShadowToast.getTextOfLatestToast());
        answer(open, "A");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(launchedScan());
    }

    @Test
    public void qrCodeIsMadeFromTheTypedTextAndBlankIsRefused() throws Exception {
        ImageView image = activity.findViewById(R.id.iv_qr_code);
        click(R.id.btn_generate_qr);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens prefilled with this text.
        assertEquals("https://www.example.com", ((EditText) shadowOf(dialog).getView()).getText().toString());
        // Whitespace-only input is refused with a toast and leaves the image view empty.
        clickDialog(dialog, "  ");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(image.getDrawable());

        click(R.id.btn_generate_qr);
        clickDialog(ShadowAlertDialog.getLatestAlertDialog(), "https://example.org/二维码");
        assertEquals("二维码生成成功", ShadowToast.getTextOfLatestToast());
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(400, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
        int[] pixels = new int[400 * 400];
        // Reads the 400×400 pixels back and decodes them with ZXing, proving the bitmap holds the
        // typed text, non-ASCII characters included.
        bitmap.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)));
        assertEquals("https://example.org/二维码", new QRCodeReader().decode(binary).getText());
    }

    @Test
    public void copyPutsCountsAndListWithoutTimesOnClipboard() {
        // With an empty list, copy only shows a toast.
        click(R.id.btn_copy);
        assertEquals("没有可复制的内容", ShadowToast.getTextOfLatestToast());
        scan("A", "B", "A");
        click(R.id.btn_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds both count lines, a blank line, then the contents newest first with
        // the timestamps stripped.
        assertEquals("已扫描条码数量2\n已去重复数量1\n\nB\nA", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void clearResetsListAndCountsAcrossRestart() {
        scan("A", "A");
        // Clearing also wipes the saved state, so after the restart the placeholder and zero
        // counts return.
        click(R.id.btn_clear);
        assertEquals("已清空所有数据", ShadowToast.getTextOfLatestToast());
        restart();
        assertEquals(PLACEHOLDER, text(R.id.et_result));
        assertEquals("已扫描条码数量0", text(R.id.tv_count));
        assertEquals("已去重复数量0", text(R.id.tv_duplicate_count));
    }

    private File exported(File dir) {
        // Fails unless the export wrote exactly one file into the directory.
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void exportWritesOneRowPerScanToDownloads() throws Exception {
        scan("A", "B");
        EditText result = activity.findViewById(R.id.et_result);
        String[] lines = result.getText().toString().split("\n");
        // Inserts a line without the arrow and time; the sheet still gets only the two scans, so
        // such lines are left out of the export.
        result.setText(lines[0] + "\nnote\n" + lines[1]);
        click(R.id.btn_export_excel);
        clickDialog(ShadowAlertDialog.getLatestAlertDialog(), "批次");

        File file = exported(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        // The name joins the typed name, the scan count, an 8-digit date and a 6-digit time.
        assertTrue(file.getName().matches("批次_扫描数量2_\\d{8}_\\d{6}\\.xlsx"));
        try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
            Sheet sheet = workbook.getSheet("扫描到的数量2");
            assertEquals("扫描内容", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("扫描时间", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("B", sheet.getRow(1).getCell(0).getStringCellValue());
            assertTrue(sheet.getRow(1).getCell(1).getStringCellValue().matches(TIME));
            assertEquals("A", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    @Test
    public void exportOnHuaweiGoesToAppFolderWithDefaultName() {
        // With this manufacturer the export goes to an app-specific documents subfolder, and the
        // blank name " " falls back to the default prefix.
        ShadowBuild.setManufacturer("HUAWEI");
        scan("A");
        click(R.id.btn_export_excel);
        clickDialog(ShadowAlertDialog.getLatestAlertDialog(), " ");
        File file = exported(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Excel导出"));
        assertTrue(file.getName().startsWith("默认_扫描数量1_"));
        assertEquals("Excel文件已导出到：应用目录/Excel导出/" + file.getName(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWithoutAccessOrDataWritesNothing() {
        click(R.id.btn_export_excel);
        // With no scans the export stops after the name dialog and shows a toast.
        clickDialog(ShadowAlertDialog.getLatestAlertDialog(), "x");
        assertEquals("没有可导出的数据", ShadowToast.getTextOfLatestToast());

        // Setting the all-files-access op to MODE_IGNORED makes the activity ask for access
        // through a dialog that opens the system settings screen, and nothing is written
        // meanwhile.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        scan("A");
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.btn_export_excel);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("存储权限申请", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list().length);

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Results for request code 200 are delivered by hand: a denial shows a toast, and a grant
        // reopens the file-name dialog.
        activity.onRequestPermissionsResult(200, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要存储权限才能导出Excel文件", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(200, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("输入Excel文件名", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
