/*
 * Tells Hilt which concrete class to inject for each domain or hardware interface, so callers ask
 * for the interface and receive the bound implementation. Installed in SingletonComponent, these
 * bindings are visible across the whole application graph. @Binds adds no construction logic, so
 * each implementation must itself be injectable, and whether one instance is shared depends on
 * that implementation's own scope.
 */
package com.ixvivo.di

import com.ixvivo.MqttManager
import com.ixvivo.data.payment.PaymentCoordinatorImpl
import com.ixvivo.data.repository.ProductRepositoryImpl
import com.ixvivo.data.shipping.ShippingCoordinatorImpl
import com.ixvivo.domain.repository.ProductRepository
import com.ixvivo.domain.service.MqttCoordinator
import com.ixvivo.domain.service.PaymentCoordinator
import com.ixvivo.domain.service.ShippingCoordinator
import com.ixvivo.hardware.drive.TcnDriveGateway
import com.ixvivo.hardware.drive.TcnDriveGatewayImpl
import com.ixvivo.hardware.payment.MdbGateway
import com.ixvivo.hardware.payment.MdbGatewayImpl

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class AppModule {

    @Binds
    abstract fun bindProductRepository(
        impl: ProductRepositoryImpl
    ): ProductRepository

    /**
     * MqttManager sits outside the data and hardware packages, yet it serves every request for
     * MqttCoordinator.
     */
    @Binds
    abstract fun bindMqttCoordinator(
        impl: MqttManager
    ): MqttCoordinator

    @Binds
    abstract fun bindPaymentCoordinator(
        impl: PaymentCoordinatorImpl
    ): PaymentCoordinator

    @Binds
    abstract fun bindShippingCoordinator(
        impl: ShippingCoordinatorImpl
    ): ShippingCoordinator

    @Binds
    abstract fun bindMdbGateway(
        impl: MdbGatewayImpl
    ): MdbGateway

    @Binds
    abstract fun bindTcnDriveGateway(
        impl: TcnDriveGatewayImpl
    ): TcnDriveGateway
}
