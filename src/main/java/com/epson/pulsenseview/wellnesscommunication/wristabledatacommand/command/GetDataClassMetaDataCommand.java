/*
 * Reads one record's meta data using the same request and reply header as the size command; only
 * the element id it addresses differs. The size in the header becomes the payload length that
 * getCommandResponsePayloadSize reports. The payload is accepted only at exactly that length.
 * Instances come only from create, which fills the inherited dataClassId and index fields.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command;

import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.constant.DataClassElementId;

/**
 * Asks for the meta data of one record of a data class. The request and the reply's header are
 * those of GetDataClassSizeCommand for element META_DATA, the size being the meta data's; the
 * meta data follows as the payload.
 */
public class GetDataClassMetaDataCommand extends GetDataClassSizeCommand {

    private byte[] metaData;

    /**
     * Sets the inherited fields directly; neither value is range-checked here.
     */
    public static GetDataClassMetaDataCommand create(int dataClassId, int index) {
        GetDataClassMetaDataCommand command = new GetDataClassMetaDataCommand();
        command.dataClassId = dataClassId;
        command.index = index;
        return command;
    }

    /**
     * Private, so create is the only way to make an instance.
     */
    private GetDataClassMetaDataCommand() {
    }

    /**
     * This override is what turns the size request into a meta-data request.
     */
    @Override
    DataClassElementId getElementId() {
        return DataClassElementId.META_DATA;
    }

    @Override
    public int getCommandResponsePayloadSize() {
        // Stays zero until parseCommandResponseHeader succeeds.
        return (int) getDataClassSize();
    }

    @Override
    public ErrorCode parseCommandResponsePayload(byte[] bytes) {
        // The payload must be exactly the size announced in the header.
        if (bytes == null || bytes.length != this.getCommandResponsePayloadSize()) {
            // A header that announced 3 bytes rejects a 2-byte payload here, and metaData stays
            // null.
            return ErrorCode.CommandParseResponseError;
        }

        // Keeps the array passed in, without copying it.
        this.metaData = bytes;

        return ErrorCode.NoError;
    }

    /**
     * Valid only after parseCommandResponsePayload returned NoError; it is null before that.
     */
    public byte[] getMetaData() {
        return this.metaData;
    }
}
