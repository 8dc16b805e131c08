/*
 * Answers a peer's client-info exchange packet. It parses the peer's ClientInfo and asks
 * MirrorManager to build this side's ClientInfo from the peer's format, screen size, type,
 * quality, version, id, model, brand and OS version. It then stores the peer info on the running
 * service and logs an analytics event. Finally it replies with the serialized reply under the same
 * package id. Any failure, whether in parsing or later, produces a ParseProtoFailed feedback for
 * that id instead.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import app.analytics.AnalyticsFacade;

import app.message.FeedbackPackage;
import app.message.PackageProcessor;
import app.message.ProtocolPackage;

public class ExchangeClientInfoProcessor implements PackageProcessor {

    private static Logger logger = Logger.getLogger("ExchangeClientInfoProcessor");
    @Override
    public ProtocolPackage process(PackageProto.PackageEntity packageEntity, boolean onLine) {
        try {
            MirrorManager mirrorManager = MirrorManager.getInstance();
            // Runs before parsing, so the start time is marked even when the packet turns out to
            // be malformed.
            mirrorManager.markStartTime();
            ScreenMirrorProto.ClientInfo fromClientInfo = ScreenMirrorProto.ClientInfo.parseFrom(packageEntity.getContent());
            logger.debug("Receive exchange client info:"+fromClientInfo.toString());
            ScreenMirrorProto.ClientInfo toClientInfo = mirrorManager.createClientInfo(
                    fromClientInfo.getVideoCapabilities().getFormat(),
                    fromClientInfo.getScreenWidth(),
                    fromClientInfo.getScreenHeight(),
                    fromClientInfo.getType(),
                    fromClientInfo.getAdaptiveImageQuality(),
                    fromClientInfo.getVersion(),
                    fromClientInfo.getId(),
                    fromClientInfo.getDeviceModel(),
                    fromClientInfo.getBrand(),
                    fromClientInfo.getOsVersion());
            // The service may not be bound yet; in that case the peer info is not stored, but the
            // reply is still sent.
            if (mirrorManager.getService()!=null) {
                mirrorManager.getService().setClientInfo(fromClientInfo);
            }
            logger.debug("Send self exchange client info:"+toClientInfo.toString());
            String fromStr = "";
            // Maps the peer type to an analytics label. A type with no case here leaves the label
            // as the empty string.
            switch (fromClientInfo.getType()) {
                case PC:
                    fromStr = "PC";
                    break;
                case iOS:
                    fromStr = "IOS";
                    break;
                case MAC:
                    fromStr = "Mac";
                    break;
                case TV:
                    fromStr = "TV";
                    break;
                case UNRECOGNIZED:
                    fromStr = "Unrecognized";
                    break;
                case Android:
                    fromStr = "Android_Phone";
                    break;
                case AppleTV:
                    fromStr = "Apple_TV";
                    break;
                default:
                    break;
            }
            HashMap<String, String> param = new HashMap<>();
            param.put("From", fromStr);
            // The Model parameter carries the peer's name field, not getDeviceModel.
            param.put("Model", fromClientInfo.getName());
            AnalyticsFacade.logEventWithParams("Start_Mirror_Screen", param);
            return new FeedbackPackage(packageEntity.getId(),toClientInfo.toByteArray());
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only after an exception. The error reply keeps the request's package id, just
        // like the success reply.
        return new FeedbackPackage(packageEntity.getId(), PackageProto.FeedbackError.ParseProtoFailed);
    }
}
