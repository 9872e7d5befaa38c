/*
 * Integer callback types carried in CallbackData, and the mapping from control command bytes to
 * the matching type.
 */
package com.aldevo.appcontrol.bluetooth;

public class CallbackType {
    public final static int TYPE_LOGIN = 1000;
    public final static int TYPE_CHANGE_PWD = 1001;
    public final static int TYPE_CHANGE_NAME = 1002;
    public final static int TYPE_LOCK = 1003;
    public final static int TYPE_UNLOCK = 1004;
    public final static int TYPE_OPEN_TAILBOX = 1005;
    public final static int TYPE_FIND_CAR = 1006;
    public final static int TYPE_START = 1007;
    public final static int TYPE_STOP = 1008;
    public final static int TYPE_WARNNING = 1009;//告警
    public final static int TYPE_AUTO_LOCK = 1010;//自动闭锁通知
    public final static int TYPE_ENGINE_STATUS = 1011;//发动机状态监测类型

    /**
     * Chained comparisons map the six DataPacket.Command bytes to types: UNLOCK (0xC2) gives 1004
     * and LOCK gives 1003, while any other byte, message types included, gives 0.
     */
    public static int getControlMethod(byte cmd) {
        return (cmd == DataPacket.Command.UNLOCK ? CallbackType.TYPE_UNLOCK :
                (cmd == DataPacket.Command.LOCK ? CallbackType.TYPE_LOCK :
                        (cmd == DataPacket.Command.OPEN_TAILBOX ? CallbackType.TYPE_OPEN_TAILBOX :
                                (cmd == DataPacket.Command.FIND_CAR ? CallbackType.TYPE_FIND_CAR :
                                        (cmd == DataPacket.Command.START ? CallbackType.TYPE_START :
                                                (cmd == DataPacket.Command.STOP ? CallbackType.TYPE_STOP : 0))))));
    }
}
