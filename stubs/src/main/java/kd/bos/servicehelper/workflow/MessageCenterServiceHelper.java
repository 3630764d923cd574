package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostSettings;
import kd.bos.host.MemoryStore;
import kd.bos.message.api.MessageChannels;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Stand-in for the Cosmic platform's message center: a sent message is stored as a "msg_message" object (one
 * receiver row a user); channels of a message type come from the settings file's "messageChannels" section, else the
 * message center itself.
 */
public class MessageCenterServiceHelper {

    public static final String MESSAGE_ENTITY = "msg_message";

    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = MemoryStore.newObject(MESSAGE_ENTITY);
        row.set("type", message.getType());
        row.set("title", message.getTitle());
        row.set("content", message.getContent());
        row.set("contenturl", message.getContentUrl());
        row.set("notifytype", message.getNotifyType());
        row.set("tag", message.getTag());
        row.set("entitynumber", message.getEntityNumber());
        row.set("bizdataid", message.getBizDataId());
        row.set("tplscene", message.getTplScene());
        for (Long user : message.getUserIds()) {
            row.getDynamicObjectCollection("receivers").addNew().set("user", user);
        }
        MemoryStore.put(row);
        return ((Number) row.getPkValue()).longValue();
    }

    public static String getChannelsOfMsgType(String msgType) {
        Object channels = HostSettings.section("messageChannels").get(msgType);
        return channels == null ? MessageChannels.MC.getNumber() : channels.toString();
    }
}
