// Stand-in for the UMS uAPI device service (com.ums.upos.uapi, obfuscated a.a ~ DeviceServiceEngine) of Verifone X990 terminals.
package com.ums.upos.uapi.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.ums.upos.uapi.card.cpu.CpuCardHandler;
import com.ums.upos.uapi.device.reader.a.IccReader;

public interface a {
    /** Login with the business id; 0 = accepted. */
    int a(Bundle params, String businessId) throws RemoteException;

    /** The card reader of a slot (1 contactless, 7 contact...). */
    com.ums.upos.uapi.device.reader.a.a b(int slot) throws RemoteException;

    /** The CPU card handler of a reader. */
    com.ums.upos.uapi.card.cpu.a a(com.ums.upos.uapi.device.reader.a.a reader) throws RemoteException;

    /** Binder-to-interface conversion (AIDL Stub.asInterface): the stand-in engine whose readers hold the simulated card. */
    abstract class a_2 {
        public static a a(IBinder binder) {
            return new a() {
                @Override
                public int a(Bundle params, String businessId) {
                    return businessId == null || businessId.isEmpty() ? -1 : 0;
                }

                @Override
                public com.ums.upos.uapi.device.reader.a.a b(int slot) {
                    return new IccReader(slot);
                }

                @Override
                public com.ums.upos.uapi.card.cpu.a a(com.ums.upos.uapi.device.reader.a.a reader) {
                    return new CpuCardHandler();
                }
            };
        }
    }
}
