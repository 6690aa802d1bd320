package media.store;

/** What a file in a member's directory on a sharing server holds, read from its name. */
public enum MediaType {
    /** chat_&lt;chatKey&gt;.enc: the member's messages in the group chat */
    CHAT,
    /** dm_&lt;12 hex tag&gt;_&lt;chatKey&gt;.enc: the member's messages in one private chat */
    DM,
    /** m_&lt;attId&gt;_&lt;NN&gt;.enc or m_&lt;attId&gt;_t.enc: attachment parts and thumbnails */
    ATTACHMENT,
    /** profile.enc: the member's name and public keys */
    PROFILE,
    /** recording days, live status and anything else */
    OTHER
}
