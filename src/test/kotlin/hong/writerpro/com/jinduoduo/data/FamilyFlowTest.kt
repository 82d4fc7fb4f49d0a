package hong.writerpro.com.jinduoduo.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import hong.writerpro.com.jinduoduo.core.SessionStore
import hong.writerpro.com.jinduoduo.core.di.NetworkModule
import hong.writerpro.com.jinduoduo.data.family.FamilyRepository
import hong.writerpro.com.jinduoduo.data.family.ProofImageUpload
import hong.writerpro.com.jinduoduo.domain.model.RedemptionStatus
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.domain.model.TaskCategory
import hong.writerpro.com.jinduoduo.domain.model.TaskPublishDraft
import hong.writerpro.com.jinduoduo.domain.model.TaskStatus
import hong.writerpro.com.jinduoduo.domain.model.UserRole
import hong.writerpro.com.jinduoduo.stubs.Stubs
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The message of what [block] throws; fails when it throws nothing. */
suspend fun refused(block: suspend () -> Unit): String? {
    val error = runCatching { block() }.exceptionOrNull()
    requireNotNull(error) { "expected a refusal" }
    return error.message
}

suspend fun waitFor(condition: suspend () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(50) }

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FamilyFlowTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val gson = NetworkModule.provideGson()
    private val client = NetworkModule.provideOkHttpClient(NetworkModule.provideLoggingInterceptor())

    // A repository as NetworkModule builds it, once its session collector has bound the family.
    private suspend fun repository(sessionStore: SessionStore): FamilyRepository {
        val cloud = NetworkModule.provideFamilyCloudRepository(client, gson)
        val repository = NetworkModule.provideFamilyRepository(cloud, sessionStore, context, gson)
        val initial = repository.familyState.value
        withTimeout(10_000) { repository.familyState.first { it !== initial } }
        return repository
    }

    @Test
    fun familyFlowRunsThroughTheCloudAndASecondRepositorySeesIt() = runBlocking {
        Stubs.start()
        val sessionStore = SessionStore(context)
        val code = sessionStore.ensureFamilyCode()
        val parent = repository(sessionStore)
        assertEquals("已绑定家庭码：$code", parent.bindToExistingFamily(code))
        val state = { parent.familyState.value }

        parent.addChild("小明", 8, "1234")
        refused { parent.addChild("小红", 7, "5678") } // the free plan holds one child
        assertEquals(listOf("KD-0001"), state().children.map { it.childCode })

        parent.recordGuaranteeDeposit(100.0)
        parent.publishTask(TaskPublishDraft("练琴 30 分钟", TaskCategory.STUDY, principal = 50.0, rewardRate = 0.1, durationDays = 1))
        val taskId = state().activeTasks.single().id
        assertEquals(50.0, state().currentChild.spendingAccount, 0.001)
        assertEquals(100.0, parent.childOverviewSnapshots().single().monthIncome, 0.001)

        assertEquals("孩子账号或 PIN 错误", refused { parent.childLoginByCode("KD-0001", "0000") })
        assertEquals("KD-0001", parent.childLoginByCode("kd-0001", "1234"))
        parent.acceptTask(taskId, byteArrayOf(1, 2, 3))
        assertEquals(TaskStatus.ACTIVE, state().activeTasks.single().status)
        val photo = "photo bytes".toByteArray()
        parent.submitTaskForReview(taskId, "弹完了", 1, listOf(ProofImageUpload(photo, "image/png")))
        val submitted = state().activeTasks.single()
        assertEquals(TaskStatus.PENDING, submitted.status)
        val url = submitted.proofImageUrls.single()
        client.newCall(Request.Builder().url(url).build()).execute().use { assertArrayEquals(photo, it.body!!.bytes()) }

        assertEquals("请先填写拒绝理由", refused { parent.rejectTask(taskId, "  ") })
        parent.approveTask(taskId)
        assertEquals(TaskStatus.PENDING_SETTLEMENT, state().activeTasks.single().status)
        assertEquals(listOf(url), state().activeTasks.single().evidenceRecords.single().imageUrls)
        parent.settleTask(taskId)
        // Full completion pays the 50 principal plus 10%.
        assertEquals(TaskStatus.COMPLETED, state().activeTasks.single().status)
        assertEquals(55.0, state().currentChild.savingsAccount, 0.001)
        parent.confirmPendingPayout()
        assertEquals(0.0, state().currentChild.savingsAccount, 0.001)
        assertEquals(55.0, state().currentChild.charityAccount, 0.001)

        val (cartoon, _, ride) = state().rewardItems
        parent.requestRewardRedemption(cartoon.id)
        parent.requestRewardRedemption(ride.id)
        parent.approveRewardRequest(state().rewardRequests.first { it.item.id == cartoon.id }.id)
        parent.rejectRewardRequest(state().rewardRequests.first { it.item.id == ride.id }.id)
        assertEquals(50.0 - cartoon.cost, state().currentChild.spendingAccount, 0.001)

        // A second repository bound to the same code gets the family from the cloud alone.
        val cloud = NetworkModule.provideFamilyCloudRepository(client, gson)
        waitFor { cloud.loadFamilyState(code)?.rewardRequests?.any { it.status == RedemptionStatus.REJECTED } == true }
        File(context.filesDir, "family-snapshots").deleteRecursively()
        val other = repository(SessionStore(context))
        other.bindToExistingFamily(code)
        with(other.familyState.value) {
            assertEquals("小明", currentChild.name)
            assertEquals(TaskStatus.COMPLETED, activeTasks.single().status)
            assertEquals(55.0, currentChild.charityAccount, 0.001)
            assertEquals(setOf(RedemptionStatus.APPROVED, RedemptionStatus.REJECTED), rewardRequests.map { it.status }.toSet())
        }

        // The session's plan and role reach familyState; the paid plan takes a second child.
        sessionStore.updateSubscriptionPlan(SubscriptionPlan.MONTHLY)
        sessionStore.setCurrentRole(UserRole.CHILD)
        waitFor { other.familyState.value.let { it.subscriptionPlan == SubscriptionPlan.MONTHLY && it.currentRole == UserRole.CHILD } }
        other.addChild("小红", 7, "5678")
        assertEquals(2, other.familyState.value.children.size)
    }
}
