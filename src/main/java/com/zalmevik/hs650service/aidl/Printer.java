package com.zalmevik.hs650service.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface to a print service. Each int-returning method hands back whatever the service
 * returns; its meaning is not defined here.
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

   int printSend(byte[] bytes, int length) throws RemoteException;

   int printStatus() throws RemoteException;

   String getPrnType(int first, int second, int third) throws RemoteException;

   public abstract static class Stub extends Binder implements Printer {
      /**
       * This string is the wire identity of the interface. It appears again as a literal in the
       * constructor, asInterface, onTransact and every proxy method, and all copies must stay
       * identical or enforceInterface rejects every call.
       */
      private static final String DESCRIPTOR = "com.zalmevik.hs650service.aidl.Printer";
      /**
       * Transaction codes are part of the wire contract: the switch in onTransact and each proxy
       * method use these same numbers as literals, so renumbering one side breaks every remote
       * client.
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

      /**
       * Registers this object as its own local implementation so asInterface in the same process
       * gets it back directly and skips parceling.
       */
      public Stub() {
         this.attachInterface(this, "com.zalmevik.hs650service.aidl.Printer");
      }

      /**
       * Returns null for a null binder. A same-process binder comes back as the object itself; any
       * other binder is wrapped in a Proxy that marshals each call.
       */
      public static Printer asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface("com.zalmevik.hs650service.aidl.Printer");
            return (Printer)(local != null && local instanceof Printer?(Printer)local:new Proxy(binder));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * Each case must read arguments in exactly the order and types the matching Proxy method
       * writes them, and write the reply in the order the proxy reads it. Parcels carry no field
       * names, so a reordered read silently shifts every later value.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         String descriptor = "com.zalmevik.hs650service.aidl.Printer";
         switch(code) {
         case 1:
            // Throws SecurityException unless the caller wrote this interface's token first, so a
            // parcel meant for a different interface is rejected before any argument is read.
            data.enforceInterface(descriptor);
            int initMode = data.readInt();
            int initResult = this.initPrinter(initMode);
            // The proxy calls readException before reading any result, so this header must come
            // before the return value. An exception thrown by the method above skips this line and
            // reaches the caller through the binder's own reply.
            reply.writeNoException();
            reply.writeInt(initResult);
            return true;
         case 2:
            data.enforceInterface(descriptor);
            String text = data.readString();
            int textSize = data.readInt();
            int textAlign = data.readInt();
            int textResult = this.printTextStr(text, textSize, textAlign);
            reply.writeNoException();
            reply.writeInt(textResult);
            return true;
         case 3:
            data.enforceInterface(descriptor);
            Bitmap bitmap;
            // A leading int flags whether a Bitmap follows: nonzero means Bitmap.CREATOR reads it
            // from the parcel, zero means the method receives null. This must mirror the 1/0
            // marker the proxy writes in printImage.
            if(0 != data.readInt()) {
               Parcelable.Creator<Bitmap> creator = Bitmap.CREATOR;
               bitmap = (Bitmap)creator.createFromParcel(data);
            } else {
               bitmap = null;
            }

            int imageAlign = data.readInt();
            int imageResult = this.printImage(bitmap, imageAlign);
            reply.writeNoException();
            reply.writeInt(imageResult);
            return true;
         case 4:
            data.enforceInterface(descriptor);
            int feedAmount = data.readInt();
            int feedMode = data.readInt();
            int feedResult = this.feedPaper(feedAmount, feedMode);
            reply.writeNoException();
            reply.writeInt(feedResult);
            return true;
         case 5:
            data.enforceInterface(descriptor);
            int configKey = data.readInt();
            int configValue = data.readInt();
            // Booleans travel as ints: any nonzero value becomes true, so 1, 5 and -1 all enable.
            int enableFlag = data.readInt();
            boolean enable;
            if(enableFlag != 0) {
               enable = true;
            } else {
               enable = false;
            }

            int configResult = this.printerConfig(configKey, configValue, enable);
            reply.writeNoException();
            reply.writeInt(configResult);
            return true;
         case 6:
            data.enforceInterface(descriptor);
            String barContent = data.readString();
            int barResult = this.printBar(barContent);
            reply.writeNoException();
            reply.writeInt(barResult);
            return true;
         case 7:
            data.enforceInterface(descriptor);
            String qrContent = data.readString();
            int qrSize = data.readInt();
            int qrResult = this.printQR(qrContent, qrSize);
            reply.writeNoException();
            reply.writeInt(qrResult);
            return true;
         case 8:
            data.enforceInterface(descriptor);
            this.closePrinter();
            reply.writeNoException();
            return true;
         case 9:
            data.enforceInterface(descriptor);
            this.cutPaper();
            reply.writeNoException();
            return true;
         case 10:
            data.enforceInterface(descriptor);
            // createByteArray yields null when the proxy wrote a null array. The separate length
            // is passed through as sent and is not checked against the array here.
            byte[] bytes = data.createByteArray();
            int length = data.readInt();
            int sendResult = this.printSend(bytes, length);
            reply.writeNoException();
            reply.writeInt(sendResult);
            return true;
         case 11:
            data.enforceInterface(descriptor);
            int status = this.printStatus();
            reply.writeNoException();
            reply.writeInt(status);
            return true;
         case 12:
            data.enforceInterface(descriptor);
            int first = data.readInt();
            int second = data.readInt();
            int third = data.readInt();
            String prnType = this.getPrnType(first, second, third);
            reply.writeNoException();
            reply.writeString(prnType);
            return true;
         // This code is IBinder.INTERFACE_TRANSACTION. It writes the descriptor without calling
         // enforceInterface, since callers use it to learn the descriptor and cannot send a token
         // first.
         case 1598968902:
            // INTERFACE_TRANSACTION: reply with the interface descriptor
            reply.writeString(descriptor);
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      /**
       * Client-side stub that turns each call into a synchronous transact with flags 0, so every
       * call blocks until the service replies.
       */
      private static class Proxy implements Printer {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.zalmevik.hs650service.aidl.Printer";
         }

         /**
          * Each proxy method obtains two pooled parcels and recycles both in finally, even when
          * transact or readException throws; a missing recycle leaks pool entries.
          */
         public int initPrinter(int mode) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               data.writeInt(mode);
               IBinder remote = this.mRemote;
               byte code = 1;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
               // Rethrows any exception the service reported before the result is read, so a
               // failed call never returns a stale or zero value.
               reply.readException();
               result = reply.readInt();
            } finally {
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
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               data.writeString(text);
               data.writeInt(size);
               data.writeInt(align);
               IBinder remote = this.mRemote;
               byte code = 2;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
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
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               if(bitmap != null) {
                  // Marker 1 tells the stub that Bitmap data follows; without it the stub would
                  // read the bitmap's first bytes as the align value.
                  data.writeInt(1);
                  byte writeFlags = 0;
                  bitmap.writeToParcel(data, writeFlags);
               } else {
                  data.writeInt(0);
               }

               data.writeInt(align);
               IBinder remote = this.mRemote;
               byte code = 3;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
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
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               data.writeInt(amount);
               data.writeInt(mode);
               IBinder remote = this.mRemote;
               byte code = 4;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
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
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               data.writeInt(key);
               data.writeInt(value);
               byte enableFlag;
               // Sends 1 or 0; the stub treats any nonzero int as true.
               if(enable) {
                  enableFlag = 1;
               } else {
                  enableFlag = 0;
               }

               data.writeInt(enableFlag);
               IBinder remote = this.mRemote;
               byte code = 5;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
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
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               data.writeString(content);
               IBinder remote = this.mRemote;
               byte code = 6;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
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
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               data.writeString(content);
               data.writeInt(size);
               IBinder remote = this.mRemote;
               byte code = 7;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Void methods still wait for a reply and call readException, so a failure in the service
          * reaches the caller.
          */
         public void closePrinter() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               IBinder remote = this.mRemote;
               byte code = 8;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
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
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               IBinder remote = this.mRemote;
               byte code = 9;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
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
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               // The array's own length goes into the parcel with its contents, so the length
               // argument that follows is an independent value.
               data.writeByteArray(bytes);
               data.writeInt(length);
               IBinder remote = this.mRemote;
               byte code = 10;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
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
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               IBinder remote = this.mRemote;
               byte code = 11;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
               reply.readException();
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
               String descriptor = "com.zalmevik.hs650service.aidl.Printer";
               data.writeInterfaceToken(descriptor);
               data.writeInt(first);
               data.writeInt(second);
               data.writeInt(third);
               IBinder remote = this.mRemote;
               byte code = 12;
               byte flags = 0;
               remote.transact(code, data, reply, flags);
               reply.readException();
               // The reply holds a string rather than an int, matching reply.writeString in the
               // stub for code 12.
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
