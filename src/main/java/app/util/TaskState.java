/*
 * Lifecycle states of a queued task, from waiting through running or paused to finished or
 * canceled.
 */
package app.util;

public enum TaskState {
    None,
    Pending,                //在队列中等待执行
    Running,                //正在执行
    Paused,                 //暂停执行(可能是网络问题也可能是其他问题)
    FinishWithError,    //中途出错，重试次数已用完，不再重试
    FinishWithSuccess,
    Canceled                //任务已删除
}
