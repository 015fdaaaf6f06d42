package jp.co.galmemex.biz.util.poweruptool.functions.android.deprecated;

/**
 * 入力モード関連のExternalServiceProtocolStack関数セット
 *
 */
public class InputModeFunctions {
}
