package drivers.telegram.requests;

import drivers.telegram.types.ReplyMarkup;

import java.nio.file.Path;

/** A Bot API request that uploads a file (multipart field fileField) to a chat. */
public class SendFileRequest extends Request {
    public final long chatId;
    public final Path filePath;
    public final String fileField;
    /**
     * Integer rather than int so it can be null. replyMarkup may also be null.
     */
    public final Integer replyToMessageId;
    public final ReplyMarkup replyMarkup;

    /**
     * method and fileField are separate, so one class serves any upload method whatever its file
     * field is called.
     */
    public SendFileRequest(String method, long chatId, Path filePath, String fileField, Integer replyToMessageId, ReplyMarkup replyMarkup) {
        super(method);
        this.chatId = chatId;
        this.filePath = filePath;
        this.fileField = fileField;
        this.replyToMessageId = replyToMessageId;
        this.replyMarkup = replyMarkup;
    } // SendFileRequest
} // SendFileRequest
