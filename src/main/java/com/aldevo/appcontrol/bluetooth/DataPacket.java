/*
 * Byte constants for the Bluetooth frame protocol, grouped into nested holder classes: the header,
 * status values, message types, control commands, lock states, warning kinds and the auto-lock
 * flag.
 */
package com.aldevo.appcontrol.bluetooth;

/**
 * 蓝牙协议实体类
 */
public class DataPacket {
    /**
     * Constants above 0x7F need the (byte) cast and become negative Java bytes; 0xCD, for example,
     * is -51, so compare them with other bytes and not with int literals.
     */
    public static final byte HEADER = (byte) 0xCD;//1 协议头固定0xCD
    public static final byte STATUS_OK = 0;//状态
    public static final byte STATUS_ERR = 1;//状态

    /**
     * 操作码
     * 属性字节为写请求，命令字节数据帧格式如下：
     * 头帧数据CD+属性（属性包括登陆、修改密码、修改蓝牙名称等）+数据长度(包含头帧数据+数据长度本身长度+数据内容长度)+数据内容+命令+校验码
     * 服务器回应数据帧格式如下：
     * 头帧数据CD+属性（属性包括登陆、修改密码、修改蓝牙名称等）+数据长度(包含头帧数据+数据长度本身长度+数据内容长度)+数据内容+应答数据+校验码
     */
    public static class MsgType{
        public static final byte LOGIN = 0x0a;
        public static final byte CHANGE_PWD = 0x0b;
        public static final byte CHANGE_NAME = 0x0c;
        public static final byte CONTROL = 0x0d;//控制 锁车 解锁 发动引擎 熄灭引擎
        public static final byte WARNNING = 0x0e;//告警
        public static final byte AUTO_LOCK = 0x0f;//自动闭锁通知
        /**
         * The only message type above 0x7F, and so the only one that needs a cast.
         */
        public static final byte ENGINE_STATUS = (byte)0xa1;// 发动机状态监测类型
    }

    /**
     * 控制命令
     */
    public static class Command {
        /**
         * getControlMethod depends on these six values staying distinct.
         */
        public static final byte LOCK = (byte) 0xC1;
        public static final byte UNLOCK = (byte) 0xC2;
        public static final byte OPEN_TAILBOX = (byte) 0xC3;
        public static final byte FIND_CAR = (byte) 0xC4;
        public static final byte START = (byte) 0xC5;
        public static final byte STOP = (byte)0xC6;
    }

    /**
     * 锁车状态
     */
    public static class LockStatus {
        public static final byte LOCK = (byte) 0xA1;
        public static final byte UNLOCK = (byte) 0xA2;
        public static final byte UNKNOWN = (byte) 0xFF;
    }

    /**
     * 告警类型
     */
    public static class WarnningType {
        public static final byte DOOR_OPEN = (byte) 0xE1;//车内有人闯入
        public static final byte TRUNK_OPEN = (byte) 0xE2;//车内有人闯入 开后备箱
        public static final byte SHOCK = (byte) 0xE3;//震动
        public static final byte ENGINE = (byte) 0xE4;//发动机是否正常工作
    }

    /**
     * 自动闭锁标志
     */
    public static class AutoLockFlag {
        /**
         * Plain 0 and 1, so no cast is needed.
         */
        public static final byte OFF = 0x00; //关自动闭锁功能
        public static final byte ON = 0x01; //开自动闭锁功能
    }
}
