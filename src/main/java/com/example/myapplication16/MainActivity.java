/*
 * Runs a barcode and QR scanner screen that keeps a newest-first log of scanned codes in an
 * editable text box, one line per code as content-->timestamp, and can also draw typed text as a
 * QR image, copy the log, clear it, or export it as an .xlsx sheet. A scan starts from either scan
 * button and passes a camera-permission check. The result comes back through barcodeLauncher to
 * resultCallback, which either prepends a new line or counts a repeat, then relaunches the scanner
 * after 500 ms until the user backs out. The log text, the new-entry count and the repeat count
 * share one SharedPreferences file and are rewritten on each change, so they survive restarts.
 * Export runs a storage check, a file-name dialog, sheet building, and a directory choice with
 * fallbacks.
 */
package com.example.myapplication16;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds the whole log and is the only record that is parsed for duplicates, copying and
     * export; its text is either the placeholder or lines of the form content-->time.
     */
    private EditText etResult;
    private ImageView ivQrCode;
    private TextView tvCount;
    private TextView tvDuplicateCount; // 显示重复数量的TextView
    private Button btnScan, btnScanWithFlash, btnGenerateQr, btnCopy, btnClear, btnExportExcel;
    /**
     * The two request codes let onRequestPermissionsResult tell a camera grant, which resumes
     * scanning, from a storage grant, which opens the export dialog.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 200;
    /**
     * Number of new contents added to the log; mirrors COUNT_KEY and changes only through
     * updateScanCount, resetScanCount and loadScanCount.
     */
    private int scanCount = 0;
    /**
     * Number of scans rejected as repeats; mirrors DUPLICATE_COUNT_KEY in the same way.
     */
    private int duplicateCount = 0; // 重复数量

    // SharedPreferences相关常量
    private static final String PREFS_NAME = "ScanCountPrefs"; // 偏好设置文件名
    /**
     * Both counters and the log text live in the one PREFS_NAME file, so clearAllData resets all
     * three together.
     */
    private static final String COUNT_KEY = "scan_count"; // 计数存储键名
    private static final String DUPLICATE_COUNT_KEY = "duplicate_count"; // 重复数量存储键名

    // 扫描结果文本相关常量
    private static final String RESULT_TEXT_KEY = "scan_result_text";

    /**
     * Set by startScan and cleared by a cancelled scan, a denied camera permission, or a tap on
     * either scan button while it is set; while it is true, each returned scan schedules another.
     */
    private boolean isContinuousScanning = false; // 连续扫描标志
    /**
     * Remembers the torch choice so that a relaunch after a permission grant or inside the
     * continuous loop keeps the mode the user picked.
     */
    private boolean isFlashEnabled = false; // 闪光灯状态标志

    /**
     * Must stay above barcodeLauncher, because field initializers run in textual order and the
     * launcher registration reads this field.
     */
    private final ScanContract contract = new ScanContract();

    // 用于处理扫描结果的回调
    private final ScanIntentResultCallback resultCallback = new ScanIntentResultCallback() {
        @Override
        public void onResult(ScanIntentResult result) {
            // Null contents means the scanner closed without a code, such as after a back press,
            // and that ends the loop in the else branch.
            if (result.getContents() != null) {
                // 获取扫描内容
                String scanContent = result.getContents();

                // 检查内容是否重复
                String currentText = etResult.getText().toString();
                boolean isDuplicate = false;

                // 如果不是初始提示文本，检查重复
                if (!currentText.equals("扫描结果将显示在这里")) {
                    String[] lines = currentText.split("\\n");
                    for (String line : lines) {
                        // 直接使用-->分割，取第一部分作为内容
                        if (line.contains("-->")) {
                            String existingContent = line.split("-->")[0].trim();
                            if (existingContent.equals(scanContent)) {
                                isDuplicate = true;
                                break;
                            }
                        }
                    }
                }

                // A repeat only raises duplicateCount, while a new code is prepended, so the
                // newest entry is always the first line. The text is then saved, and scanCount
                // grows by one. If the box still shows the placeholder, the new line replaces it
                // instead of being stacked on it.
                if (isDuplicate) {
                    // 内容重复，只更新重复数量
                    updateDuplicateCount();
                } else {
                    // 获取当前时间戳
                    String scanTime = getCurrentTime();

                    // 创建新的结果文本，添加时间戳
                    String newResult = scanContent + "-->" + scanTime;

                    // 将新内容添加到文本框顶部
                    if (currentText.equals("扫描结果将显示在这里")) {
                        // 初始状态，直接设置
                        etResult.setText(newResult);
                    } else {
                        // 非初始状态，添加到顶部
                        etResult.setText(newResult + "\n" + currentText);
                    }

                    // 保存扫描结果文本
                    saveResultText(etResult.getText().toString());

                    // 扫描新内容，更新扫描计数
                    updateScanCount();
                }

                // 如果处于连续扫描状态，自动继续扫描
                if (isContinuousScanning) {
                    // 延时后再次启动扫描
                    new Handler().postDelayed(() -> {
                        // Runs 500 ms after the result, on the thread that handled it, and reuses
                        // the stored torch setting.
                        startScan(isFlashEnabled);
                    }, 500); // 延时500毫秒
                }
            } else {
                // 用户取消了扫描，直接设置扫描状态为false
                isContinuousScanning = false;
                // Clearing the flag here means no relaunch is scheduled, so the user returns to
                // this screen.
                Toast.makeText(MainActivity.this, "连续扫描已结束", Toast.LENGTH_SHORT).show();
            }
        }
    };

    // 扫描结果启动器
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(
            contract,
            result -> resultCallback.onResult(result));

    // 定义ScanIntentResult的回调接口
    private interface ScanIntentResultCallback {
        void onResult(ScanIntentResult result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // initViews must run before setupListeners and loadResultText, which both use the view
        // fields it fills; it also loads both counters.
        initViews();
        setupListeners();

        // 加载保存的扫描结果文本
        loadResultText();

        // EdgeToEdge lets content draw behind the system bars, so the root view is padded by the
        // bar insets to keep controls out from under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    private void initViews() {
        etResult = findViewById(R.id.et_result);
        ivQrCode = findViewById(R.id.iv_qr_code);
        // 初始化扫描计数显示并加载保存的值
        tvCount = findViewById(R.id.tv_count);
        tvDuplicateCount = findViewById(R.id.tv_duplicate_count); // 初始化重复数量TextView
        btnScan = findViewById(R.id.btn_scan);
        btnScanWithFlash = findViewById(R.id.btn_scan_with_flash);
        btnGenerateQr = findViewById(R.id.btn_generate_qr);
        btnCopy = findViewById(R.id.btn_copy);
        btnClear = findViewById(R.id.btn_clear);
        btnExportExcel = findViewById(R.id.btn_export_excel); // 初始化导出Excel按钮
        // The counters load only after tvCount and tvDuplicateCount are found, because loading
        // also writes their labels.
        loadScanCount();
        loadDuplicateCount();
    }

    private void setupListeners() {
        // While a loop is marked active, a tap only clears the flag and asks the user to back out.
        // Otherwise it checks the camera permission and either starts without the torch or stores
        // false in isFlashEnabled, so that onRequestPermissionsResult can start the scan once
        // access is granted.
        btnScan.setOnClickListener(v -> {
            if (isContinuousScanning) {
                // 已经在连续扫描状态，点击停止按钮可以停止扫描
                isContinuousScanning = false;
                Toast.makeText(this, "请按返回键退出当前扫描界面", Toast.LENGTH_SHORT).show();
            } else {
                // 不在连续扫描状态，开始扫描但不闪光
                // 检查相机权限
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 记住闪光灯设置，授权后按此启动扫描
                    isFlashEnabled = false;
                    // 请求相机权限
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                } else {
                    startScan(false); // 不打开闪光灯
                }
            }
        });

        // 带闪光灯的扫码按钮监听器
        btnScanWithFlash.setOnClickListener(v -> {
            // Same flow as the plain scan button, except that the torch choice stored and used is
            // true.
            if (isContinuousScanning) {
                // 已经在连续扫描状态，点击停止按钮可以停止扫描
                isContinuousScanning = false;
                Toast.makeText(this, "请按返回键退出当前扫描界面", Toast.LENGTH_SHORT).show();
            } else {
                // 检查相机权限
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 记住闪光灯设置，授权后按此启动扫描
                    isFlashEnabled = true;
                    // 请求相机权限
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                } else {
                    // 开始扫描并默认打开闪光灯
                    startScan(true); // 打开闪光灯
                }
            }
        });

        btnGenerateQr.setOnClickListener(v -> {
            showQRCodeInputDialog();
        });

        btnCopy.setOnClickListener(v -> {
            // 复制内容到剪贴板
            copyToClipboard();
        });

        // 清空按钮监听器
        btnClear.setOnClickListener(v -> {
            clearAllData();
        });
        
        // 导出Excel按钮监听器
        btnExportExcel.setOnClickListener(v -> {
            // 检查存储权限
            if (checkStoragePermission()) {
                // Runs at once only when checkStoragePermission returns true. After a runtime
                // grant, onRequestPermissionsResult opens the dialog instead. On the
                // all-files-access path the user has to tap again after visiting settings, because
                // no permission callback follows that path.
                exportToExcel();
            }
        });
    }

    /**
     * Entry point for every scan, whether from a button, a permission grant or the continuous
     * loop; it marks the loop active before launching, so any later result schedules the next
     * scan.
     */
    private void startScan(boolean enableFlash) {
        // 设置为连续扫描模式
        isContinuousScanning = true;
        // 保存闪光灯状态
        isFlashEnabled = enableFlash;

        // 启动扫描活动
        ScanOptions options = new ScanOptions();
        // Only these linear formats and QR are requested from the scanner.
        options.setDesiredBarcodeFormats(
                // 一维码格式
                "EAN_8",
                "EAN_13",
                "UPC_A",
                "UPC_E",
                "CODE_39",
                "CODE_93",
                "CODE_128",
                // 二维码格式
                "QR_CODE");
        options.setPrompt("将二维码/条码放入框内，即可自动扫描\n按返回键结束连续扫描");
        // Camera index 0 is used, with a beep on each read, no barcode image attached to the
        // result, and an orientation that follows the device.
        options.setCameraId(0);
        options.setBeepEnabled(true);
        options.setBarcodeImageEnabled(false);
        options.setOrientationLocked(false);

        // 根据参数设置闪光灯状态
        options.setTorchEnabled(enableFlash);

        // 添加自定义提示文本
        options.setPrompt("将二维码/条码放入框内，即可自动扫描\n脏污条码请尽量调整角度和距离\n按返回键结束连续扫描");

        // Returns at once; the outcome arrives later through barcodeLauncher into resultCallback.
        barcodeLauncher.launch(options);
    }
    
    // 重载startScan方法，不带参数时默认不开启闪光灯
    private void startScan() {
        // Delegates with the torch off.
        startScan(false);
    }

    private void generateQRCode(String content) {
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            // The QR code is encoded as UTF-8 at 400 x 400 pixels. An encoding failure is caught
            // below and reported with a toast.
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, 400, 400,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            BarcodeEncoder encoder = new BarcodeEncoder();
            Bitmap bitmap = encoder.createBitmap(bitMatrix);
            // Replaces any earlier image shown in ivQrCode.
            ivQrCode.setImageBitmap(bitmap);
            Toast.makeText(this, "二维码生成成功", Toast.LENGTH_SHORT).show();
        } catch (WriterException e) {
            e.printStackTrace();
            Toast.makeText(this, "二维码生成失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    // 显示输入内容的对话框
    private void showQRCodeInputDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("生成二维码");
        
        // 创建输入框
        final EditText input = new EditText(this);
        input.setHint("请输入要生成二维码的内容");
        
        // 设置默认文本（可选）
        input.setText("https://www.example.com");
        
        builder.setView(input);
        
        // 设置确认按钮
        builder.setPositiveButton("生成", (dialog, which) -> {
            // The input is trimmed, so whitespace-only input counts as empty and shows a toast
            // instead of being encoded.
            String content = input.getText().toString().trim();
            if (!content.isEmpty()) {
                // 使用输入的内容生成二维码
                generateQRCode(content);
            } else {
                Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 设置取消按钮
        builder.setNegativeButton("取消", (dialog, which) -> dialog.cancel());
        
        // 显示对话框
        builder.show();
    }

    /**
     * 检查存储权限
     * @return 如果已获得权限则返回true，否则返回false
     */
    private boolean checkStoragePermission() {
        // On API 30 and later, the all-files-access state is checked. When that access is missing,
        // a dialog offers the system settings screen and the method returns false without any
        // runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11及以上版本需要特殊处理
            if (!android.os.Environment.isExternalStorageManager()) {
                // 创建权限请求对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("存储权限申请");
                builder.setMessage("需要访问所有文件权限才能导出Excel文件，请前往设置授予权限。");
                builder.setPositiveButton("前往设置", (dialog, which) -> {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(intent);
                });
                builder.setNegativeButton("取消", null);
                builder.show();
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13及以上版本使用新的媒体权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                // The grant result arrives through onRequestPermissionsResult with
                // STORAGE_PERMISSION_REQUEST_CODE, which then opens the export dialog.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, STORAGE_PERMISSION_REQUEST_CODE);
                return false;
            }
        } else {
            // Android 10及以下版本使用传统存储权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Same route as the request above, but for the legacy write permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
                return false;
            }
        }
        
        // 华为设备额外提示
        if (isHuaweiDevice()) {
            // 华为设备可能需要额外的存储权限提示
            Toast.makeText(this, "请确保应用已获得文件访问权限", Toast.LENGTH_SHORT).show();
        }
        
        // The manufacturer toast above is only a notice; it does not change the result.
        return true;
    }
    
    /**
     * 检查是否为华为设备
     * @return 如果是华为设备则返回true，否则返回false
     */
    private boolean isHuaweiDevice() {
        // The manufacturer string is lower-cased and matched by substring; a null value yields
        // false.
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null && manufacturer.toLowerCase().contains("huawei");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // isFlashEnabled was set by whichever scan button made the request, so the scan resumes
        // with that torch choice; an empty grantResults counts as a denial.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // 检查权限是否被授予
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，开始扫描
                startScan(isFlashEnabled);
            } else {
                // 权限被拒绝，显示提示
                Toast.makeText(this, "需要相机权限才能扫码", Toast.LENGTH_SHORT).show();
                // 重置扫描状态
                isContinuousScanning = false;
            }
        } else if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // 检查存储权限是否被授予
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，导出Excel
                exportToExcel();
            } else {
                // 权限被拒绝，显示提示
                Toast.makeText(this, "需要存储权限才能导出Excel文件", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 获取当前时间的格式化字符串
    private String getCurrentTime() {
        // The timestamp contains no -->, so splitting a log line on --> keeps the time in one
        // piece.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    // 从SharedPreferences加载保存的扫描计数
    private void loadScanCount() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Falls back to 0 on first launch, when the key is not yet stored.
        scanCount = prefs.getInt(COUNT_KEY, 0);
        tvCount.setText("已扫描条码数量" + scanCount);
    }

    // 从SharedPreferences加载保存的重复数量
    private void loadDuplicateCount() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        duplicateCount = prefs.getInt(DUPLICATE_COUNT_KEY, 0);
        tvDuplicateCount.setText("已去重复数量" + duplicateCount);
    }

    // 更新扫描计数并保存到SharedPreferences
    private void updateScanCount() {
        // The field and label change first; apply stores the value in memory at once and writes it
        // to disk in the background.
        scanCount++;
        tvCount.setText("已扫描条码数量" + scanCount);

        // 保存到SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(COUNT_KEY, scanCount);
        editor.apply();
    }

    // 更新重复数量并保存到SharedPreferences
    private void updateDuplicateCount() {
        // Mirrors updateScanCount for the repeat counter.
        duplicateCount++;
        tvDuplicateCount.setText("已去重复数量" + duplicateCount);

        // 保存到SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(DUPLICATE_COUNT_KEY, duplicateCount);
        editor.apply();
    }

    // 将内容复制到剪贴板
    private void copyToClipboard() {
        // 去除时间戳，只保留编码内容
        String textWithoutTimestamp = "";
        String[] splitCopy = etResult.getText().toString().split("\n");
        for (String s : splitCopy) {
            // Each line keeps only the part before its first --> and gets a leading newline. For
            // lines A-->t2 and B-->t1 this yields a newline, A, a newline, then B, so the copied
            // text holds the two count lines, a blank line, then A and B.
            textWithoutTimestamp += "\n" + s.split("-->")[0];
        }
        
        // 检查是否为空或初始提示文本（忽略拼接时加入的换行）
        if (textWithoutTimestamp.trim().isEmpty() || 
            textWithoutTimestamp.trim().equals("扫描结果将显示在这里")) {
            // Trimming discards the added newlines, so a log that holds only the placeholder
            // reaches this check as the placeholder and nothing is copied.
            Toast.makeText(this, "没有可复制的内容", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 准备要复制的文本，包含统计信息
        String formattedText = "已扫描条码数量" + scanCount + "\n已去重复数量" + duplicateCount + "\n" + textWithoutTimestamp;
        
        // 获取剪贴板管理器
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        
        // 创建剪贴数据
        ClipData clip = ClipData.newPlainText("扫描结果", formattedText);
        
        // 设置剪贴数据到剪贴板
        clipboard.setPrimaryClip(clip);
        
        // 显示提示
        Toast.makeText(this, "内容已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    // 清空扫码计数
    private void resetScanCount() {
        // Writes 0 straight to COUNT_KEY instead of removing the key, and loading 0 behaves the
        // same as a first launch.
        scanCount = 0;
        tvCount.setText("已扫描条码数量" + scanCount);

        // 保存到SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(COUNT_KEY, scanCount);
        editor.apply();
    }

    // 清空重复数量
    private void resetDuplicateCount() {
        // Same reset pattern for DUPLICATE_COUNT_KEY.
        duplicateCount = 0;
        tvDuplicateCount.setText("已去重复数量" + duplicateCount);

        // 保存到SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(DUPLICATE_COUNT_KEY, duplicateCount);
        editor.apply();
    }

    // 从SharedPreferences加载保存的扫描结果文本
    private void loadResultText() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The default is the same placeholder that the scan callback, copy and export test for, so
        // a first launch counts as an empty log.
        String savedText = prefs.getString(RESULT_TEXT_KEY, "扫描结果将显示在这里");
        etResult.setText(savedText);
    }

    // 保存扫描结果文本到SharedPreferences
    private void saveResultText(String text) {
        // Called only after a new entry is added and on reset, so the stored text reflects the box
        // as it stood at those points.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(RESULT_TEXT_KEY, text);
        editor.apply();
    }

    // 清空扫描结果文本
    private void resetResultText() {
        // Restoring the exact placeholder in both the view and the preferences makes the next scan
        // treat the log as empty and replace it.
        etResult.setText("扫描结果将显示在这里");
        // 保存到SharedPreferences
        saveResultText("扫描结果将显示在这里");
    }

    // 清空所有数据
    private void clearAllData() {
        // 清空扫描结果文本
        resetResultText();
        
        // 清空扫码计数
        resetScanCount();
        
        // 清空重复数量
        resetDuplicateCount();
        
        // 显示清空成功提示
        Toast.makeText(this, "已清空所有数据", Toast.LENGTH_SHORT).show();
    }

    /**
     * 导出扫描结果到Excel文件
     */
    private void exportToExcel() {
        // 创建对话框让用户输入文件名的特殊要求部分
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("输入Excel文件名");
        
        // 创建输入框
        final EditText input = new EditText(this);
        input.setHint("请输入文件名的一部分");
        builder.setView(input);
        
        // 设置确定按钮
        builder.setPositiveButton("确定", (dialog, which) -> {
            String fileNamePart = input.getText().toString().trim();
            if (fileNamePart.isEmpty()) {
                // An empty file-name part is replaced so the file name never starts with an
                // underscore.
                fileNamePart = "默认";
            }
            // 调用生成Excel文件的方法
            generateExcelFile(fileNamePart);
        });
        
        // 设置取消按钮
        builder.setNegativeButton("取消", (dialog, which) -> dialog.cancel());
        
        // 显示对话框
        builder.show();
    }
    
    /**
     * 生成Excel文件并保存到手机
     * @param fileNamePart 用户输入的文件名特殊要求部分
     */
    private void generateExcelFile(String fileNamePart) {
        // Builds one sheet from the log and hands it to saveExcelFile. Any exception thrown on the
        // way, including from the spreadsheet library, is caught below and shown in a toast with
        // its message.
        try {
            // 获取文本框内容
            String inputText = etResult.getText().toString();
            
            // 检查内容是否为空
            if (inputText.isEmpty() || inputText.equals("扫描结果将显示在这里")) {
                // Export stops when the box is empty or still holds the placeholder.
                Toast.makeText(this, "没有可导出的数据", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 创建工作簿
            org.apache.poi.ss.usermodel.Workbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
            
            // 创建工作表
            org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet("扫描到的数量" + scanCount);
            
            // 创建表头行
            org.apache.poi.ss.usermodel.Row headerRow = sheet.createRow(0);
            // Row 0 holds the two column headers, and data rows start at 1.
            headerRow.createCell(0).setCellValue("扫描内容");
            headerRow.createCell(1).setCellValue("扫描时间");
            
            // 按行分割文本内容（保持倒序）
            String[] lines = inputText.split("\\n");
            
            // 创建数据行
            int rowNum = 1; // 从第二行开始存放数据
            // Rows follow the text order, so the newest scan lands in row 1. Blank lines and lines
            // without --> produce no row, and because rowNum advances only when a row is written,
            // the sheet has no gaps.
            for (String line : lines) {
                if (line.isEmpty()) {
                    continue;
                }
                
                // 分割扫描内容和时间
                String[] parts = line.split("-->");
                if (parts.length >= 2) {
                    org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowNum++);
                    row.createCell(0).setCellValue(parts[0].trim());
                    row.createCell(1).setCellValue(parts[1].trim());
                }
            }
            
            // 设置列宽，使内容完全显示
            sheet.setColumnWidth(0, 12800); // 扫描内容列宽
            // Column widths use units of 1/256 of a character, so 12800 gives 50 characters and
            // 7680 gives 30.
            sheet.setColumnWidth(1, 7680);  // 扫描时间列宽
            
            // 生成文件名：[设置文本]_扫描数量[扫描数量]_[年月日_时分秒].xlsx
            String currentTime = getCurrentTimeForFileName();
            // For example, the part A with scanCount 3 gives A_扫描数量3_ followed by the
            // yyyyMMdd_HHmmss time and .xlsx.
            String fileName = fileNamePart + "_扫描数量" + scanCount + "_" + currentTime + ".xlsx";

            // 保存文件到手机存储
            String filePath = saveExcelFile(workbook, fileName);
            // A null result means writing failed in both the chosen location and the internal
            // fallback.
            if (filePath != null) {
                Toast.makeText(this, "Excel文件已导出到：" + filePath, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Excel文件保存失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "导出Excel失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 保存Excel文件到手机存储
     * @param workbook Excel工作簿对象
     * @param fileName 文件名
     * @return 文件保存路径，失败返回null
     */
    private String saveExcelFile(org.apache.poi.ss.usermodel.Workbook workbook, String fileName) {
        // Works in two phases: first it picks a target file, returning null if that choice throws;
        // then it writes the workbook, falling back to internal storage if the write fails. The
        // returned string is a readable label for the toast, not an absolute path.
        File excelFile;
        String filePath;
        
        try {
            // 针对华为设备，优先使用应用专属目录
            if (isHuaweiDevice()) {
                // 华为设备使用应用专属目录
                File appDir = new File(getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "Excel导出");
                // Devices matched by isHuaweiDevice always use the app-specific external Documents
                // folder, whatever the API level.
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                excelFile = new File(appDir, fileName);
                filePath = "应用目录/Excel导出/" + fileName;
            } else {
                // 对于Android 10及以上版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // Android 10+使用外部存储的下载目录
                        File downloadDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                        // The app folder is used only when Downloads is missing and cannot be
                        // created; an existing Downloads folder is used as is.
                        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                            // 如果创建目录失败，使用应用专属目录
                            File appDir = new File(getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "Excel导出");
                            if (!appDir.exists()) {
                                appDir.mkdirs();
                            }
                            excelFile = new File(appDir, fileName);
                            filePath = "应用目录/Excel导出/" + fileName;
                        } else {
                            excelFile = new File(downloadDir, fileName);
                            filePath = "下载目录/" + fileName;
                        }
                    } catch (Exception e) {
                        // 如果下载目录不可用，尝试使用应用专属目录
                        File appDir = new File(getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "Excel导出");
                        if (!appDir.exists()) {
                            appDir.mkdirs();
                        }
                        excelFile = new File(appDir, fileName);
                        filePath = "应用目录/Excel导出/" + fileName;
                    }
                } else {
                    // Android 10以下版本使用外部存储的下载目录
                    File downloadDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                    // Below API 29, the public Downloads folder is used, created first if needed,
                    // with no app-folder fallback at this stage.
                    if (!downloadDir.exists()) {
                        downloadDir.mkdirs();
                    }
                    excelFile = new File(downloadDir, fileName);
                    filePath = "下载目录/" + fileName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        // 保存文件
        try {
            // try-with-resources closes the stream even when write throws; the workbook itself is
            // closed right after a successful write.
            try (FileOutputStream outputStream = new FileOutputStream(excelFile)) {
                workbook.write(outputStream);
                workbook.close();
            }
            
            // 对于Android 10以下设备，通知媒体扫描器
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Only below API 29 is the media scanner broadcast sent, so that the new file gets
                // indexed.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                android.net.Uri contentUri = android.net.Uri.fromFile(excelFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            }
            
            // 针对华为设备，显示额外的提示信息
            if (isHuaweiDevice()) {
                Toast.makeText(this, "为了避免权限问题，文件已保存到应用专属目录", Toast.LENGTH_LONG).show();
            }
            
            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
            // 如果保存失败，尝试使用内部存储
            try {
                // The fallback uses getFilesDir, the app's private internal storage, which needs
                // no storage permission; the same workbook is written again there.
                File internalDir = new File(getFilesDir(), "Excel导出");
                if (!internalDir.exists()) {
                    internalDir.mkdirs();
                }
                excelFile = new File(internalDir, fileName);
                filePath = "应用内部存储/Excel导出/" + fileName;
                
                try (FileOutputStream outputStream = new FileOutputStream(excelFile)) {
                    workbook.write(outputStream);
                    workbook.close();
                }
                
                // 针对华为设备，显示额外的提示信息
                if (isHuaweiDevice()) {
                    Toast.makeText(this, "为了避免权限问题，文件已保存到应用专属目录", Toast.LENGTH_LONG).show();
                }
                
                return filePath;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }
    
    /**
     * 获取当前时间的文件名格式化字符串
     * @return 格式化的时间字符串，格式为年月日_时分秒
     */
    private String getCurrentTimeForFileName() {
        // This pattern yields only digits and one underscore, so the time can sit inside a file
        // name without characters such as colons.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        return sdf.format(new Date());
    }
}
