/*
 * Stand-in for ONE store's in-app purchase service interface (not served), the AIDL-style
 * interface of the service the ONE store app exports, with the calls OneStoreHelperV5 makes.
 * That app is absent here, so no such service can be bound; asInterface only hands back a
 * service that lives in this process.
 */
package com.onestore.extern.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppPurchaseService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName) throws RemoteException;

    Bundle getPurchaseIntent(int apiVersion, String packageName, String productId,
                             String productName, String productType, String developerPayload)
            throws RemoteException;

    Bundle consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String productType,
                        String continuationKey) throws RemoteException;

    Bundle getProductDetails(int apiVersion, String packageName, String productType,
                             Bundle productsBundle) throws RemoteException;

    abstract class Stub extends Binder implements IInAppPurchaseService {
        private static final String DESCRIPTOR = "com.onestore.extern.iap.IInAppPurchaseService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppPurchaseService asInterface(IBinder binder) {
            return binder == null ? null
                    : (IInAppPurchaseService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
