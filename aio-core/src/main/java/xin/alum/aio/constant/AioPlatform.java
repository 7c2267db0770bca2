package xin.alum.aio.constant;

/**
 * The stored strings are lowercase and NON is "NoN"; Enum.valueOf still needs the constant name.
 */
public enum AioPlatform {
    NON("NoN",0), //无标识消息终端
    IOS("ios",1), //苹果IOS手机
     ANDROID("android",2), //安卓手机
     WINDOWS("windows",3), //Windows电脑
     MAC("mac",4), //苹果Mac电脑
     WEB("web",5), //网页浏览器模式
     H5("h5",6), //h5模式
     WECHAT("wechat",7), //微信
     ALIPAY("alipay",8), //支付宝
    GAME("game",9); //游戏

    private String name;
    private int value;

    AioPlatform(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
