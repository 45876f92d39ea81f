package com.elvidex.signage;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

// Coleta o "perfil de hardware" + identidade da casca + canal de funcionamento, em JSON.
//
// Os dados "origem" trazem o pacote real do app, o instalador registrado pelo Android,
// a versão instalada e se o app é proprietário (device owner) do aparelho.
final class Hardware {
    private Hardware() {}

    // Canal padrão quando o recurso pbr_canal não existe.
    private static final String CANAL_PADRAO = "sideload";

    /**
     * The JSON is built by hand. Each field appends a trailing comma, and fields that are null,
     * blank or that throw are left out.
     */
    static String json(Context ctx) {
        StringBuilder sb = new StringBuilder("{");
        campo(sb, "fabricante", Build.MANUFACTURER);
        campo(sb, "marca", Build.BRAND);
        campo(sb, "modelo", Build.MODEL);
        campo(sb, "aparelho", Build.DEVICE);
        campo(sb, "placa", Build.BOARD);
        campo(sb, "hardware", Build.HARDWARE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            campo(sb, "soc", Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL);
        campo(sb, "android", Build.VERSION.RELEASE);
        // Numbers are appended unquoted, without going through campo.
        sb.append("\"sdk\":").append(Build.VERSION.SDK_INT).append(',');
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Total RAM in whole MiB, truncated; 2147483648 bytes gives 2048.
            sb.append("\"ram_mb\":").append(mi.totalMem / (1024 * 1024)).append(',');
        } catch (Exception ignored) {}
        sb.append("\"cpus\":").append(Runtime.getRuntime().availableProcessors()).append(',');
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
            campo(sb, "abi", Build.SUPPORTED_ABIS[0]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PackageInfo wv = WebView.getCurrentWebViewPackage();
                if (wv != null) campo(sb, "webview", wv.packageName + " " + wv.versionName);
            } catch (Exception ignored) {}
        }
        origem(sb, ctx);
        // Removes the comma left by the last field written before the brace closes.
        if (sb.charAt(sb.length() - 1) == ',') sb.setLength(sb.length() - 1);
        sb.append('}');
        return sb.toString();
    }

    // Identidade da própria casca, lida em tempo de execução via PackageManager. Toda chamada
    // é protegida: se algo falhar, omite o campo.
    private static void origem(StringBuilder sb, Context ctx) {
        String pacote = ctx.getPackageName();
        campo(sb, "pacote", pacote);
        try { // Canal lido do recurso de string pbr_canal.
            int resId = ctx.getResources().getIdentifier("pbr_canal", "string", pacote);
            campo(sb, "canal", resId != 0 ? ctx.getString(resId) : CANAL_PADRAO);
        } catch (Exception ignored) {}
        try { // Quem registrou a instalação; "nenhum" se não houver.
            PackageManager pm = ctx.getPackageManager();
            String inst;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo si = pm.getInstallSourceInfo(pacote);
                inst = si.getInstallingPackageName();
                // If no installing package is recorded, this falls back to the package that
                // started the install.
                if (inst == null) inst = si.getInitiatingPackageName();
            } else {
                inst = pm.getInstallerPackageName(pacote);
            }
            // A null or blank installer is written as "nenhum", so the field is present whenever
            // the lookup succeeds.
            campo(sb, "instalador", (inst == null || inst.trim().isEmpty()) ? "nenhum" : inst);
        } catch (Exception ignored) {}
        try { // Versão (versionCode de 64 bits em API 28+).
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pacote, 0);
            long vc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            sb.append("\"casca_vc\":").append(vc).append(',');
        } catch (Exception ignored) {}
        try { // Proprietário do aparelho (device owner).
            DevicePolicyManager dpm =
                (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            boolean owner = dpm != null && dpm.isDeviceOwnerApp(pacote);
            sb.append("\"device_owner\":").append(owner).append(',');
        } catch (Exception ignored) {}
    }

    /**
     * Trims the value, cuts it to 60 chars, escapes quotes and backslashes and drops characters
     * below 0x20, so newlines and tabs never reach the output. Null or blank values add nothing.
     * Keys are not escaped, so they must be plain literals.
     */
    private static void campo(StringBuilder sb, String chave, String valor) {
        if (valor == null) return;
        String v = valor.trim();
        if (v.isEmpty()) return;
        // The cut happens before escaping, so the escaped text can be longer than 60 chars.
        if (v.length() > 60) v = v.substring(0, 60);
        // escape minimo
        StringBuilder esc = new StringBuilder();
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') esc.append('\\').append(c);
            else if (c >= 0x20) esc.append(c);
        }
        sb.append('"').append(chave).append("\":\"").append(esc).append("\",");
    }
}
