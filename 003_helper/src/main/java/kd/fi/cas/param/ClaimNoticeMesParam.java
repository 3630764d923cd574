/*
 * Holds the content of a claim notice message: tag, title, body, notice type, the bill id it links
 * to, and the receiving user ids.
 */
package kd.fi.cas.param;

import java.util.Set;

/**
 * 认领通知消息参数
 */
public class ClaimNoticeMesParam {

    /**
     * 消息分类
     */
    private String tag;

    /**
     * 消息标题
     */
    private String title;

    /**
     * 消息内容
     */
    private String content;

    /**
     * 通知类型：notice、cancel、reject、payInfoChg ...
     */
    private String noticeType;

    /**
     * 消息链接的单据ID
     */
    private Long pkId;

    /**
     * 接收人
     */
    private Set<Long> userIds;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    /**
     * The bill id is boxed and stays null until set.
     */
    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    /**
     * The receiver set is returned as the stored instance and is null until set.
     */
    public Set<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }
}
