package app.socket;

/**
 * Outcome passed to close listeners and package callbacks. Ok means a normal exit that is not
 * reported.
 */
public enum NetworkStatus {
    Ok,
    Unknown,     //无法确定错误
    SelfNetworkDown,    //自己发送错误，网络不稳定
    TargetClosed,   //对方关闭
    TargetNetworkDown, //对方无回应，网络可能不稳定
}
