package app.util;

/**
 * Outcome of one task run, separate from the task's TaskState.
 */
public enum TaskResult {
    Success,			//执行成功
    OnPending,			//在线文件，暂不能下载
    Downloaded,         //本地文件，可直接使用
    Failed,				//执行失败
    FrequentRetry		//短时间内有新加入任务，需要延期重试
}
