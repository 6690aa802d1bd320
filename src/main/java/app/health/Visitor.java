package app.health;

import java.io.IOException;

/** Work done inside an open group transfer (uploads of status, day files, chats). */
public interface Visitor {
    void visit(GroupTransfer transfer) throws IOException;
}
