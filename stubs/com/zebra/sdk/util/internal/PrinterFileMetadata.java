package com.zebra.sdk.util.internal;

/**
 * Stand-in for the printer SDK's upload metadata: the checksum, CRC-16 and size that a file
 * header carries (printer.filetransfer.FileHeaders).
 */
public class PrinterFileMetadata {
    private final String checkSum;
    private final String crc16;
    private final long fileSize;

    public PrinterFileMetadata(String checkSum, String crc16, long fileSize) {
        this.checkSum = checkSum;
        this.crc16 = crc16;
        this.fileSize = fileSize;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public String getCrc16() {
        return crc16;
    }

    public long getFileSize() {
        return fileSize;
    }
}
