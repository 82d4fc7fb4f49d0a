package hong.writerpro.com.jinduoduo.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import hong.writerpro.com.jinduoduo.core.SessionStore
import hong.writerpro.com.jinduoduo.core.di.NetworkModule
import hong.writerpro.com.jinduoduo.data.auth.AuthSession
import hong.writerpro.com.jinduoduo.data.payment.KidbankMembershipPaymentRepository
import hong.writerpro.com.jinduoduo.data.payment.MembershipPaymentMethod
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.stubs.AuthStub
import hong.writerpro.com.jinduoduo.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountServicesTest {
    private val client = NetworkModule.provideOkHttpClient(NetworkModule.provideLoggingInterceptor())

    @Before
    fun startStubs() = Stubs.start()

    @Test
    fun parentAccountRegistersSignsInRefreshesAndIsDeleted() = runBlocking {
        val retrofit = NetworkModule.provideRetrofit(client)
        val auth = NetworkModule.provideAuthRepository(NetworkModule.provideParentAuthApi(retrofit))
        val email = "parent@example.com"
        auth.requestRegisterCode(" Parent@Example.com ")
        val registered = auth.register(email, "secret1", AuthStub.codes.getValue(email), "ab-1234")
        assertEquals("AB-1234", registered.familyCode)
        assertEquals(SubscriptionPlan.FREE, registered.subscriptionPlan)

        assertEquals("邮箱或密码错误", refused { auth.signIn(email, "wrong-password") })
        val session = auth.signIn(email, "secret1")
        assertEquals(email, auth.refreshSession(session.accessToken, email).email)
        auth.deleteAccount(session.accessToken)
        assertEquals("登录状态已失效，请重新登录", refused { auth.refreshSession(session.accessToken, email) })
    }

    @Test
    fun membershipOrderStaysUnpaid() = runBlocking {
        val sessionStore = SessionStore(ApplicationProvider.getApplicationContext<Application>())
        sessionStore.saveParentSession(AuthSession(email = "parent@example.com", accessToken = "token-1"))
        val payments = KidbankMembershipPaymentRepository(client, NetworkModule.provideGson(), sessionStore)

        val order = payments.createMembershipPayment(SubscriptionPlan.MONTHLY, MembershipPaymentMethod.ALIPAY)
        assertTrue(order.paymentUrl.startsWith("http://127.0.0.1:"))
        val status = payments.queryMembershipPayment(order.orderId, SubscriptionPlan.MONTHLY, MembershipPaymentMethod.ALIPAY)
        assertEquals("pending", status.status)
        assertFalse(status.isPaid)
        assertEquals("优惠码无效", refused { payments.previewMembershipCoupon(SubscriptionPlan.MONTHLY, "SAVE10") })
    }
}
