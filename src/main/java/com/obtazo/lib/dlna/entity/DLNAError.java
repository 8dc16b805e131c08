/*
 * Translates jupnp failure signals into this library's DLNAError values, so callers deal with one
 * set of errors. fromActionException maps the numeric code inside an ActionException, and
 * fromUpnpStatus maps an HTTP-level UpnpResponse status. Both return Unknown for anything they do
 * not list, and neither keeps any state.
 */
package com.obtazo.lib.dlna.entity;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.types.ErrorCode;

public enum DLNAError {

    Ok, // 成功
    Unknown, // 未知错误
    InvalidParam, // 不合法参数
    InvalidOperation, // 不支持的操作
    DeviceOffline, // 设备不在线
    DeviceNotSelected, // 未选择设备
    HttpServerFailed, // 内置HTTP服务器失败
    IllegalState, // 不正确状态
    ;

    /**
     * 
     * 返回一个此种枚举类型的实例, 可根据入参自动识别其意义
     * 
     */
    public static DLNAError fromActionException(final ActionException fatalException) {

        // Unknown is the result when the exception is null, when its code does not resolve to an
        // ErrorCode, or when the resolved code has no case in the switch below.
        DLNAError err = Unknown;

        // The do/while(false) block lets each failed check break straight to the single return
        // with err still Unknown.
        do {

            if (fatalException == null) {
                break;
            }

            // The raw integer from the exception is looked up as a jupnp ErrorCode, and the null
            // check below covers codes the lookup does not resolve.
            final ErrorCode errorCode = ErrorCode.getByCode((fatalException.getErrorCode()));
            if (errorCode == null) {
                break;
            }

            switch (errorCode) {

            case INVALID_ACTION:
            case OPTIONAL_ACTION:
            case ACTION_NOT_AUTHORIZED:
            case SIGNATURE_FAILURE:
            case SIGNATURE_MISSING:
            case INVALID_SEQUENCE:
            case INVALID_CONTROL_URL:
                err = DLNAError.InvalidOperation;
                break;

            case INVALID_ARGS:
            case ARGUMENT_VALUE_INVALID:
            case ARGUMENT_VALUE_OUT_OF_RANGE:
            case ARGUMENT_TOO_LONG:
            case NOT_ENCRYPTED:
            case NO_SUCH_SESSION:
            case ILLEGAL_MIME_TYPE:
                err = DLNAError.InvalidParam;
                break;

            // Only ACTION_FAILED is reported as DeviceOffline, so any other failure from an
            // offline device surfaces under a different value.
            case ACTION_FAILED:
                err = DLNAError.DeviceOffline;
                break;

            // These codes set Unknown explicitly, which is the same result as leaving them
            // unlisted.
            case OUT_OF_MEMORY:
            case HUMAN_INTERVENTION_REQUIRED:
            case TRANSPORT_LOCKED:
                err = DLNAError.Unknown;
                break;
            }

        } while (false);

        return err;
    }

    /**
     * 
     * 返回一个此种枚举类型的实例, 可根据入参自动识别其意义
     * 
     */
    public static DLNAError fromUpnpStatus(final UpnpResponse.Status uStatus) {

        // Switching on a null status throws NullPointerException, so callers must pass a non-null
        // status.
        switch (uStatus) {
        case OK:
            return DLNAError.Ok;

        case BAD_REQUEST:
        case METHOD_NOT_SUPPORTED:
        case NOT_IMPLEMENTED:
            return DLNAError.InvalidOperation;

        case NOT_FOUND:
        case UNSUPPORTED_MEDIA_TYPE:
            return DLNAError.InvalidParam;

        // These two statuses return the same value as the default branch.
        case PRECONDITION_FAILED:
        case INTERNAL_SERVER_ERROR:
            return DLNAError.Unknown;

        default:
            return DLNAError.Unknown;
        }
    }

} /* class: DLNAError */
