/*
 * Describes a sendDocument call that puts the file at docPath in the "document" field, passing
 * reply target and markup up to SendFileRequest.
 */
package drivers.telegram.requests;

import drivers.telegram.types.ReplyMarkup;

import java.nio.file.Path;

public class SendDocumentRequest extends SendFileRequest {
    public SendDocumentRequest(long chatId, Path docPath, Integer replyToMessageId, ReplyMarkup replyMarkup) { super("sendDocument", chatId, docPath, "document", replyToMessageId, replyMarkup); }
} // SendDocumentRequest
