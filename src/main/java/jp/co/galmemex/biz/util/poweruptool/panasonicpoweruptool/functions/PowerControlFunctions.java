package jp.co.galmemex.biz.util.poweruptool.panasonicpoweruptool.functions;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;

/**
 * パワーコントロール関連のExternalServiceProtocolStack関数セット
 *
 */
public class PowerControlFunctions {

    @Invocable
    public void systemShutdown() {
    }


    @Invocable
    public void systemReboot() {
    }
}
