/*
 * Binder interface with a single call, getPrinter, that works across processes. Stub is the
 * service side and dispatches incoming transactions by their code. Its nested Proxy is the client
 * side: it writes the descriptor token, sends transaction code 1 and reads the reply. The Printer
 * crosses as a strong binder and is rebuilt with Printer.Stub.asInterface; a null printer is sent
 * as a null binder.
 */
package com.zalmevik.hs650service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the HS650 print service: it hands out the service's Printer.
 */
public interface HS650Api extends IInterface {

   Printer getPrinter() throws RemoteException;

   public abstract static class Stub extends Binder implements HS650Api {
      /**
       * Both sides must agree on this string: the proxy writes it as the interface token and
       * enforceInterface checks it.
       */
      private static final String DESCRIPTOR = "com.zalmevik.hs650service.aidl.HS650Api";
      static final int TRANSACTION_getPrinter = 1;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Returns null for a null binder, the object itself in the same process, and a Proxy
       * otherwise.
       */
      public static HS650Api asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            // queryLocalInterface finds the Stub that the constructor registered with
            // attachInterface, so callers in the same process make direct calls without parcels.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof HS650Api ? (HS650Api) local : new Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * The Printer travels as its binder; the proxy turns it back into a Printer.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case TRANSACTION_getPrinter:
            data.enforceInterface(DESCRIPTOR);
            Printer printer = this.getPrinter();
            // The status goes before the result so that the proxy's readException reads it first.
            reply.writeNoException();
            reply.writeStrongBinder(printer != null?printer.asBinder():null);
            return true;
         // Answers descriptor queries without an interface token.
         case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
         default:
            // Any other code falls back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements HS650Api {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }

         public Printer getPrinter() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            Printer result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               mRemote.transact(TRANSACTION_getPrinter, data, reply, 0);
               reply.readException();
               result = Printer.Stub.asInterface(reply.readStrongBinder());
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }
      }
   }
}
