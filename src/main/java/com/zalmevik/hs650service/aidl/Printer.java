/*
 * Defines a Binder IPC contract for a printer service, with a client-side Proxy and a server-side
 * Stub that exchange calls through Parcels. A client passes an IBinder to Stub.asInterface. In the
 * service's own process it gets the Stub object itself, and calls are plain Java calls. Otherwise
 * it gets a Proxy, which writes the interface token and arguments into a Parcel and transacts with
 * a numeric code. Stub.onTransact reads them back in the same order, calls the implementation, and
 * writes an exception header followed by the result. Writes in each Proxy method and reads in the
 * matching onTransact case must stay in step, or every later field is misread.
 */
package com.zalmevik.hs650service.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method except closePrinter, cutPaper and getPrnType returns an int whose meaning is left
 * to the implementing service, and each can throw RemoteException when the call crosses processes.
 */
public interface Printer extends IInterface {

   int initPrinter(int mode) throws RemoteException;

   int printTextStr(String text, int size, int align) throws RemoteException;

   int printImage(Bitmap bitmap, int align) throws RemoteException;

   int feedPaper(int amount, int mode) throws RemoteException;

   int printerConfig(int key, int value, boolean enable) throws RemoteException;

   int printBar(String content) throws RemoteException;

   int printQR(String content, int size) throws RemoteException;

   void closePrinter() throws RemoteException;

   void cutPaper() throws RemoteException;

   /**
    * The array and the length travel as separate fields, and neither the stub nor the proxy
    * compares one with the other, so the implementation receives both exactly as given.
    */
   int printSend(byte[] bytes, int length) throws RemoteException;

   int printStatus() throws RemoteException;

   String getPrnType(int first, int second, int third) throws RemoteException;

   /**
    * A service subclasses Stub and implements the twelve interface methods; the Binder base
    * delivers each incoming transaction to onTransact, which dispatches it to those methods.
    */
   public abstract static class Stub extends Binder implements Printer {
      /**
       * This string is the wire identity of the interface: the constructor, asInterface,
       * onTransact and every proxy method use it, and enforceInterface rejects a call whose token
       * differs.
       */
      private static final String DESCRIPTOR = "com.zalmevik.hs650service.aidl.Printer";
      /**
       * Transaction codes are part of the wire contract: the switch in onTransact and each proxy
       * method use them, so renumbering one breaks every remote client.
       */
      static final int TRANSACTION_initPrinter = 1;
      static final int TRANSACTION_printTextStr = 2;
      static final int TRANSACTION_printImage = 3;
      static final int TRANSACTION_feedPaper = 4;
      static final int TRANSACTION_printerConfig = 5;
      static final int TRANSACTION_printBar = 6;
      static final int TRANSACTION_printQR = 7;
      static final int TRANSACTION_closePrinter = 8;
      static final int TRANSACTION_cutPaper = 9;
      static final int TRANSACTION_printSend = 10;
      static final int TRANSACTION_printStatus = 11;
      static final int TRANSACTION_getPrnType = 12;

      public Stub() {
         // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find
         // it within the same process, so local callers skip marshalling entirely.
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * A null binder gives null. Otherwise the result is either the local Printer registered
       * under the descriptor or a new Proxy wrapping the binder, which is created on each call.
       */
      public static Printer asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // For a binder from another process, queryLocalInterface yields null, the instanceof
            // test fails, and the call falls through to the Proxy.
            return local instanceof Printer ? (Printer) local : new Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * Each handled code returns true after filling the reply, and codes not listed fall to
       * Binder.onTransact. Every case reads arguments in exactly the order the matching Proxy
       * method wrote them.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case TRANSACTION_initPrinter:
            // The interface token is the first item in the parcel, so it has to be checked before
            // any argument is read. A token that does not match DESCRIPTOR makes the call fail
            // instead of being dispatched.
            data.enforceInterface(DESCRIPTOR);
            int initMode = data.readInt();
            int initResult = this.initPrinter(initMode);
            // The no-exception header must come before the result, because the proxy calls
            // readException first and then readInt on what follows.
            reply.writeNoException();
            reply.writeInt(initResult);
            return true;
         case TRANSACTION_printTextStr:
            data.enforceInterface(DESCRIPTOR);
            String text = data.readString();
            int textSize = data.readInt();
            int textAlign = data.readInt();
            int textResult = this.printTextStr(text, textSize, textAlign);
            reply.writeNoException();
            reply.writeInt(textResult);
            return true;
         case TRANSACTION_printImage:
            data.enforceInterface(DESCRIPTOR);
            Bitmap bitmap;
            // The proxy sends an int flag first: 1 means a bitmap follows, and 0 means null with
            // no bitmap data, so the align value comes directly after the flag.
            if(0 != data.readInt()) {
               bitmap = Bitmap.CREATOR.createFromParcel(data);
            } else {
               bitmap = null;
            }

            int imageAlign = data.readInt();
            int imageResult = this.printImage(bitmap, imageAlign);
            reply.writeNoException();
            reply.writeInt(imageResult);
            return true;
         case TRANSACTION_feedPaper:
            data.enforceInterface(DESCRIPTOR);
            int feedAmount = data.readInt();
            int feedMode = data.readInt();
            int feedResult = this.feedPaper(feedAmount, feedMode);
            reply.writeNoException();
            reply.writeInt(feedResult);
            return true;
         case TRANSACTION_printerConfig:
            data.enforceInterface(DESCRIPTOR);
            int configKey = data.readInt();
            int configValue = data.readInt();
            // Booleans travel as ints, so any nonzero value reads as true. The proxy only ever
            // writes 1 or 0.
            boolean enable = data.readInt() != 0;
            int configResult = this.printerConfig(configKey, configValue, enable);
            reply.writeNoException();
            reply.writeInt(configResult);
            return true;
         case TRANSACTION_printBar:
            data.enforceInterface(DESCRIPTOR);
            String barContent = data.readString();
            int barResult = this.printBar(barContent);
            reply.writeNoException();
            reply.writeInt(barResult);
            return true;
         case TRANSACTION_printQR:
            data.enforceInterface(DESCRIPTOR);
            String qrContent = data.readString();
            int qrSize = data.readInt();
            int qrResult = this.printQR(qrContent, qrSize);
            reply.writeNoException();
            reply.writeInt(qrResult);
            return true;
         case TRANSACTION_closePrinter:
            data.enforceInterface(DESCRIPTOR);
            // Void methods write just the exception header, and the proxy reads nothing after it.
            this.closePrinter();
            reply.writeNoException();
            return true;
         case TRANSACTION_cutPaper:
            data.enforceInterface(DESCRIPTOR);
            this.cutPaper();
            reply.writeNoException();
            return true;
         case TRANSACTION_printSend:
            data.enforceInterface(DESCRIPTOR);
            // createByteArray returns null when the proxy wrote a null array. The length int is
            // read afterwards because writeByteArray puts its own size prefix and data first.
            byte[] bytes = data.createByteArray();
            int length = data.readInt();
            int sendResult = this.printSend(bytes, length);
            reply.writeNoException();
            reply.writeInt(sendResult);
            return true;
         case TRANSACTION_printStatus:
            data.enforceInterface(DESCRIPTOR);
            int status = this.printStatus();
            reply.writeNoException();
            reply.writeInt(status);
            return true;
         case TRANSACTION_getPrnType:
            data.enforceInterface(DESCRIPTOR);
            int first = data.readInt();
            int second = data.readInt();
            int third = data.readInt();
            String prnType = this.getPrnType(first, second, third);
            reply.writeNoException();
            reply.writeString(prnType);
            return true;
         // The descriptor is written without calling enforceInterface, since callers use this
         // code to learn the descriptor and cannot send a token first.
         case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      /**
       * Each call obtains two pooled Parcels, writes the token and arguments, and makes a blocking
       * transact on the remote binder. It then checks the reply for a remote exception, reads any
       * result, and recycles both parcels in finally, even when transact or readException throws.
       */
      private static class Proxy implements Printer {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         /**
          * This is not a Printer method; it reports the same descriptor the stub checks.
          */
         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }

         public int initPrinter(int mode) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(mode);
               // Flags 0 makes a two-way call that blocks until the service's onTransact returns,
               // so the reply is filled when transact returns. If the remote process has died,
               // transact throws a RemoteException.
               mRemote.transact(TRANSACTION_initPrinter, data, reply, 0);
               // If the service reported an exception, readException rethrows it here. Otherwise
               // it consumes the header so the next read lands on the result.
               reply.readException();
               result = reply.readInt();
            } finally {
               // The result is copied into a local before recycling, so nothing reads a parcel
               // after it has gone back to the pool.
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public int printTextStr(String text, int size, int align) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               // writeString accepts null, and the stub's readString then passes null on to the
               // implementation.
               data.writeString(text);
               data.writeInt(size);
               data.writeInt(align);
               mRemote.transact(TRANSACTION_printTextStr, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public int printImage(Bitmap bitmap, int align) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               if(bitmap != null) {
                  // The flag written here is what the stub's readInt test uses to choose between
                  // Bitmap.CREATOR and null.
                  data.writeInt(1);
                  bitmap.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               data.writeInt(align);
               mRemote.transact(TRANSACTION_printImage, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public int feedPaper(int amount, int mode) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(amount);
               data.writeInt(mode);
               mRemote.transact(TRANSACTION_feedPaper, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public int printerConfig(int key, int value, boolean enable) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(key);
               data.writeInt(value);
               // A true enable is sent as 1 and false as 0, which the stub turns back into a
               // boolean with a nonzero test.
               data.writeInt(enable ? 1 : 0);
               mRemote.transact(TRANSACTION_printerConfig, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public int printBar(String content) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(content);
               mRemote.transact(TRANSACTION_printBar, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public int printQR(String content, int size) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(content);
               data.writeInt(size);
               mRemote.transact(TRANSACTION_printQR, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public void closePrinter() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               mRemote.transact(TRANSACTION_closePrinter, data, reply, 0);
               // Only the exception header is read, because the stub writes no result for
               // closePrinter.
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void cutPaper() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               mRemote.transact(TRANSACTION_cutPaper, data, reply, 0);
               // As with closePrinter, the reply carries only the exception header.
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public int printSend(byte[] bytes, int length) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               // writeByteArray writes a size prefix and the bytes, or a null marker for a null
               // array, and the separate length int follows.
               data.writeByteArray(bytes);
               data.writeInt(length);
               mRemote.transact(TRANSACTION_printSend, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public int printStatus() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               mRemote.transact(TRANSACTION_printStatus, data, reply, 0);
               reply.readException();
               // The status comes back as a plain int with no arguments sent, so its meaning rests
               // entirely on the service implementation.
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public String getPrnType(int first, int second, int third) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               // The three ints are written first, second, third, which is the order the stub
               // reads them before calling getPrnType.
               data.writeInt(first);
               data.writeInt(second);
               data.writeInt(third);
               mRemote.transact(TRANSACTION_getPrnType, data, reply, 0);
               reply.readException();
               // The reply holds a string rather than an int, matching reply.writeString in the
               // stub for TRANSACTION_getPrnType.
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }
      }
   }
}
