// Stand-in for the Cosmic platform's FileServiceFactory: the attachment file service on the temp folder.
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
