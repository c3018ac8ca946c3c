/*
 * Carries a dragged object inside this program: javaToNative keeps the object in a field and sends
 * only the bytes of the type name natively, and nativeToJava answers any data of this type with
 * the kept object.
 */
package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/** Hands the dragged object itself to a drop in this program. */
public abstract class ModelObjectTransfer extends ByteArrayTransfer {
    private String typeName = null;
    private int typeId = 0;
    private Object object = null;

    protected ModelObjectTransfer(String typeName) {
        this.typeName = typeName;
        typeId = registerType(typeName);
    }

    @Override
    protected String[] getTypeNames() {
        return new String[] {typeName};
    }

    @Override
    protected int[] getTypeIds() {
        return new int[] {typeId};
    }

    @Override
    protected void javaToNative(Object object, TransferData transferData) {
        this.object = object;
        super.javaToNative(typeName.getBytes(), transferData);
    }

    @Override
    protected Object nativeToJava(TransferData transferData) {
        // The drop must go through the same instance as the drag, since only that instance holds
        // the object; when the native data is absent, this returns null.
        return super.nativeToJava(transferData) != null ? object : null;
    }
}
