/*
 * Builds the parent centre screen: a dismissible message card pinned above a scrolling column of
 * account, plan, children, add-child, parent-access, membership and agreement cards. Screen-level
 * UI state lives in saveable locals in ParentCenterRoute: which bottom sheet is open and which
 * delete or PIN-reset dialog is pending. The section composables only set those flags or call view
 * model methods. Dialogs and sheets are composed after the main column and read those flags, so a
 * delete or reset button first records a target id and the view model call happens on
 * confirmation. A payment URL from the view model is opened once and then consumed.
 */
package hong.writerpro.com.jinduoduo.presentation.parent.center

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hong.writerpro.com.jinduoduo.data.payment.MembershipPaymentMethod
import hong.writerpro.com.jinduoduo.domain.model.SubscriptionPlan
import hong.writerpro.com.jinduoduo.presentation.components.AppCard
import hong.writerpro.com.jinduoduo.presentation.root.AppUiState
import hong.writerpro.com.jinduoduo.ui.theme.JinGold
import hong.writerpro.com.jinduoduo.ui.theme.JinGreen
import hong.writerpro.com.jinduoduo.ui.theme.JinPrimary
import hong.writerpro.com.jinduoduo.ui.theme.JinSky
import hong.writerpro.com.jinduoduo.ui.theme.JinSurface
import hong.writerpro.com.jinduoduo.ui.theme.JinWarmRed

/**
 * The parent home: account, plan, children, parent-access PIN, membership and the compliance
 * sheets, each offering the view model's actions. The view model's message shows above them
 * until it is dismissed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParentCenterRoute(
    uiState: AppUiState,
    onSignOutParent: () -> Unit,
    onOpenParentAuth: () -> Unit,
    viewModel: ParentCenterViewModel = hiltViewModel(),
) {
    // Collected with lifecycle awareness, so the view model's flow is not observed while the
    // screen is stopped.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // At most one bottom sheet can show, because a single nullable kind drives it.
    // rememberSaveable keeps it open across configuration changes.
    var sheet by rememberSaveable { mutableStateOf<ParentCenterSheetKind?>(null) }
    var confirmDeleteAccount by rememberSaveable { mutableStateOf(false) }
    // A non-null id means the delete-child confirmation is showing for that child. resetPinChildId
    // below works the same way for the PIN dialog.
    var deleteChildId by rememberSaveable { mutableStateOf<String?>(null) }
    var resetPinChildId by rememberSaveable { mutableStateOf<String?>(null) }

    // The payment page opens once; the view model then forgets the URL.
    LaunchedEffect(state.payment.paymentLaunchUrl) {
        // The effect is keyed on the URL, so consuming it to null restarts the effect, and the
        // restarted effect returns here without launching again.
        val url = state.payment.paymentLaunchUrl ?: return@LaunchedEffect
        // Hands the URL to the system as an ACTION_VIEW intent, using the context taken from
        // LocalContext.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        viewModel.consumePaymentLaunchUrl()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Placed outside the scrolling column so the message stays visible at the top whatever the
        // scroll position.
        state.message?.let { message ->
            AppCard(modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp)) {
                Text(message)
                TextButton(onClick = viewModel::clearMessage) { Text("知道了") }
            }
        }
        // weight(1f) gives the scrolling column only the height left after the message card.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The delete callback only raises the confirmation flag; deleteCurrentAccount runs
            // from the dialog further down.
            AccountSection(uiState, state, onSignOutParent, onOpenParentAuth) { confirmDeleteAccount = true }
            PlanSection(uiState.subscriptionPlan, state)
            ChildrenSection(
                state = state,
                onSelect = viewModel::selectChild,
                onSetActive = viewModel::setChildActive,
                onResetPin = { resetPinChildId = it },
                onDelete = { deleteChildId = it },
            )
            // Single adds go straight to the view model, while batch add opens the BATCH_ADD
            // sheet.
            AddChildSection(state, viewModel::addChild) { sheet = ParentCenterSheetKind.BATCH_ADD }
            ParentAccessSection(
                enabled = state.parentAccessEnabled,
                onUpdate = viewModel::updateParentAccessProtection,
                onDisable = viewModel::disableParentAccessProtection,
            )
            MembershipSection(state.payment, viewModel)
            AppCard {
                Text("协议与隐私", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { sheet = ParentCenterSheetKind.SERVICE_AGREEMENT }) { Text("服务协议") }
                    TextButton(onClick = { sheet = ParentCenterSheetKind.PRIVACY_POLICY }) { Text("隐私政策") }
                }
            }
        }
    }

    // BATCH_ADD shows the form; every other kind shows the compliance text built by
    // complianceSections.
    sheet?.let { kind ->
        ModalBottomSheet(onDismissRequest = { sheet = null }, containerColor = JinSurface) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (kind == ParentCenterSheetKind.BATCH_ADD) {
                    BatchAddForm { prefix, count, age, pin ->
                        viewModel.addChildrenBatch(prefix, count, age, pin)
                        // The sheet closes right after the request is handed over, without waiting
                        // for an outcome. Any result reaches the screen only through the view
                        // model's state.
                        sheet = null
                    }
                } else {
                    complianceSections(kind).forEach { section ->
                        Text(section.title, style = MaterialTheme.typography.titleMedium)
                        section.lines.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    }
                    TextButton(onClick = { sheet = null }) { Text("关闭") }
                }
            }
        }
    }

    if (confirmDeleteAccount) {
        // The flag is cleared before deleteCurrentAccount is called, so the dialog leaves on the
        // same click.
        ConfirmDialog(
            title = "删除账号",
            text = "账号删除后无法恢复，本机的家长和孩子登录会被清除。",
            onConfirm = {
                confirmDeleteAccount = false
                viewModel.deleteCurrentAccount()
            },
            onDismiss = { confirmDeleteAccount = false },
        )
    }
    deleteChildId?.let { childId ->
        val name = state.children.firstOrNull { it.id == childId }?.name.orEmpty()
        ConfirmDialog(
            title = "删除孩子",
            text = "确定删除 $name 吗？",
            onConfirm = {
                deleteChildId = null
                viewModel.deleteChild(childId)
            },
            onDismiss = { deleteChildId = null },
        )
    }
    resetPinChildId?.let { childId ->
        var pin by rememberSaveable { mutableStateOf("") }
        // The PIN is sent as typed. PinField caps it at four digits, but a shorter entry is passed
        // on unchanged.
        AlertDialog(
            onDismissRequest = { resetPinChildId = null },
            title = { Text("重置 PIN") },
            text = { PinField(value = pin, label = "新的 4 位 PIN") { pin = it } },
            confirmButton = {
                TextButton(onClick = {
                    resetPinChildId = null
                    viewModel.resetChildPin(childId, pin)
                }) { Text("确认重置") }
            },
            dismissButton = { TextButton(onClick = { resetPinChildId = null }) { Text("取消") } },
        )
    }
}

/**
 * When signed in, it shows the email with sign-out and delete buttons; delete is disabled while
 * isDeletingAccount is true, so a second request cannot be started from here. When signed out, it
 * offers the auth screen instead. The family code shows in both cases.
 */
@Composable
private fun AccountSection(
    uiState: AppUiState,
    state: ParentCenterUiState,
    onSignOutParent: () -> Unit,
    onOpenParentAuth: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    AppCard {
        Text("账号", style = MaterialTheme.typography.titleMedium)
        if (uiState.parentAuthenticated) {
            Text("已登录：${uiState.parentEmail.orEmpty()}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onSignOutParent) { Text("退出登录") }
                OutlinedButton(onClick = onDeleteAccount, enabled = !state.isDeletingAccount) { Text("删除账号") }
            }
        } else {
            Text("未登录", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Button(onClick = onOpenParentAuth) { Text("登录 / 注册") }
        }
        Text("家庭码：${uiState.familyCode}", style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun PlanSection(plan: SubscriptionPlan, state: ParentCenterUiState) {
    // Only the tone string GOLD picks gold; any other value falls back to sky.
    val accent = if (state.currentPlanTone == "GOLD") JinGold else JinSky
    AppCard {
        // The hero is built from a two-colour list running from the accent at 16 % alpha to the
        // surface colour, and its result is invoked at once.
        SubscriptionPlanHeroContent(listOf(accent.copy(alpha = 0.16f), JinSurface), plan, accent)()
        Text("${state.currentPlanTitle} · ${state.currentPlanSubtitle}", style = MaterialTheme.typography.bodyMedium)
        state.currentPlanFeatures.forEach { Text("${it.title}：${it.value}", style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Each child row is joined to its overview card by id. A child with no matching overview shows
 * only the name, code, age and status lines plus the actions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChildrenSection(
    state: ParentCenterUiState,
    onSelect: (String) -> Unit,
    onSetActive: (String, Boolean) -> Unit,
    onResetPin: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    AppCard {
        Text("孩子（${state.childrenCount}）", style = MaterialTheme.typography.titleMedium)
        if (!state.hasChildren) Text("还没有孩子，先在下方添加。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        state.children.forEach { child ->
            val overview = state.overviewCards.firstOrNull { it.id == child.id }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "${child.name} · ${child.childCode}" + if (child.isSelected) " · 当前" else "",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text("${child.ageText} · ${child.statusText}", style = MaterialTheme.typography.bodySmall)
                overview?.let {
                    Text("${it.levelText} ${it.rankTitle} ${it.rankStarsText} · 连续 ${it.streakText}", style = MaterialTheme.typography.bodySmall)
                    Text(
                        "完成率 ${it.completionText} · 本周 ${it.weeklyPlanText} ${it.weeklyPlanBadgeText}",
                        style = MaterialTheme.typography.bodySmall,
                        color = toneColor(it.weeklyPlanTone),
                    )
                    Text(
                        "${it.creditTitle} · ${it.creditScoreText} · 本月收入 ${it.monthIncomeText}",
                        style = MaterialTheme.typography.bodySmall,
                        color = toneColor(it.creditTone),
                    )
                }
                FlowRow {
                    // The select button is hidden for the child that is already current.
                    if (!child.isSelected) TextButton(onClick = { onSelect(child.id) }) { Text("设为当前") }
                    // Passes the inverse of isActive, so the same button deactivates an active
                    // child and reactivates an inactive one.
                    TextButton(onClick = { onSetActive(child.id, !child.isActive) }) { Text(if (child.isActive) "停用" else "启用") }
                    // Reset and delete only hand the id up to ParentCenterRoute, which opens the
                    // matching dialog.
                    TextButton(onClick = { onResetPin(child.id) }) { Text("重置 PIN") }
                    TextButton(onClick = { onDelete(child.id) }) { Text("删除") }
                }
            }
        }
    }
}

/**
 * Name, age and PIN are kept as raw text and handed to onAddChild without parsing; none of them is
 * checked here. The fields keep their text after a tap.
 */
@Composable
private fun AddChildSection(
    state: ParentCenterUiState,
    onAddChild: (String, String, String) -> Unit,
    onOpenBatchAdd: () -> Unit,
) {
    var name by rememberSaveable { mutableStateOf("") }
    var age by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    AppCard {
        Text("新增孩子", style = MaterialTheme.typography.titleMedium)
        // When no more children may be added, the form is replaced by the limit hint, if there is
        // one. The batch button below still shows, but is enabled only when canBatchAddChildren is
        // true.
        if (state.canAddMoreChildren) {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("孩子昵称") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = age, onValueChange = { age = it }, label = { Text("年龄（可选）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            PinField(value = pin, label = "孩子登录 PIN") { pin = it }
            Button(onClick = { onAddChild(name, age, pin) }) { Text("添加孩子") }
        } else {
            state.childLimitHint?.let { Text(it, color = JinWarmRed) }
        }
        OutlinedButton(onClick = onOpenBatchAdd, enabled = state.canBatchAddChildren) {
            Text(if (state.canBatchAddChildren) "批量添加" else "批量添加（会员功能）")
        }
    }
}

/**
 * Collects the batch fields and submits them in one call. Only the count is converted to a number
 * here; prefix, age and PIN pass through as text.
 */
@Composable
private fun BatchAddForm(onSubmit: (String, Int, String, String) -> Unit) {
    var prefix by rememberSaveable { mutableStateOf("") }
    var count by rememberSaveable { mutableStateOf("") }
    var age by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    Text("批量添加孩子", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(value = prefix, onValueChange = { prefix = it }, label = { Text("昵称前缀") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // Non-digits are stripped as they are typed, so the count field only ever holds digits.
    OutlinedTextField(value = count, onValueChange = { count = it.filter(Char::isDigit) }, label = { Text("数量") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(value = age, onValueChange = { age = it }, label = { Text("起始年龄（可选）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    PinField(value = pin, label = "统一登录 PIN") { pin = it }
    // toIntOrNull turns an empty field into 0. A digit string too large for Int, such as
    // 9999999999, also yields null and so becomes 0.
    Button(onClick = { onSubmit(prefix, count.toIntOrNull() ?: 0, age, pin) }) { Text("确认批量添加") }
}

/**
 * The PIN field is cleared after each update so the entered PIN does not stay on screen. The same
 * button sets a first PIN or changes an existing one, and the disable button appears only while
 * protection is on.
 */
@Composable
private fun ParentAccessSection(enabled: Boolean, onUpdate: (String) -> Unit, onDisable: () -> Unit) {
    var pin by rememberSaveable { mutableStateOf("") }
    AppCard {
        Text("家长访问保护：" + if (enabled) "已开启" else "未开启", style = MaterialTheme.typography.titleMedium)
        Text("开启后，从孩子端回到家长端需要输入 PIN。", style = MaterialTheme.typography.bodySmall)
        PinField(value = pin, label = "家长访问 PIN") { pin = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                onUpdate(pin)
                pin = ""
            }) { Text(if (enabled) "修改 PIN" else "设置 PIN") }
            if (enabled) OutlinedButton(onClick = onDisable) { Text("关闭保护") }
        }
    }
}

@Composable
private fun MembershipSection(payment: ParentCenterPaymentUiState, viewModel: ParentCenterViewModel) {
    // Monthly and Alipay are the starting choices, and rememberSaveable keeps the selections
    // across configuration changes.
    var plan by rememberSaveable { mutableStateOf(SubscriptionPlan.MONTHLY) }
    var method by rememberSaveable { mutableStateOf(MembershipPaymentMethod.ALIPAY) }
    var coupon by rememberSaveable { mutableStateOf("") }
    AppCard {
        Text("开通会员", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching plan also clears the coupon preview, since that preview was requested for
            // the previously chosen plan.
            listOf(SubscriptionPlan.MONTHLY, SubscriptionPlan.YEARLY).forEach { option ->
                FilterChip(
                    selected = plan == option,
                    onClick = {
                        plan = option
                        viewModel.clearCouponPreview()
                    },
                    label = { Text("${option.title} ${option.subscriptionPriceText()}") },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every payment method in the enum gets a chip. Changing the method leaves the coupon
            // preview alone.
            MembershipPaymentMethod.entries.forEach { option ->
                FilterChip(selected = method == option, onClick = { method = option }, label = { Text(option.title) })
            }
        }
        OutlinedTextField(value = coupon, onValueChange = { coupon = it }, label = { Text("优惠码（可选）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The coupon is sent for preview as typed, without trimming. The payment call below
            // trims it and turns a blank entry into null.
            OutlinedButton(onClick = { viewModel.previewSubscriptionCoupon(plan, coupon) }, enabled = !payment.isCheckingCoupon) { Text("校验优惠码") }
            TextButton(onClick = viewModel::clearCouponPreview) { Text("清除优惠") }
        }
        // The scope suffix is added only when scopeText is not null.
        payment.couponPreview?.let {
            Text(
                "优惠码 ${it.code}：原价 ${it.originalAmountText}，优惠 ${it.discountAmountText}，实付 ${it.finalAmountText}" +
                    (it.scopeText?.let { scope -> "（$scope）" } ?: ""),
                color = JinGreen,
            )
        }
        payment.couponErrorMessage?.let { Text(it, color = JinWarmRed) }
        // Disabled while isCreatingPayment is true, so a second tap cannot start another order
        // during that time.
        Button(
            onClick = { viewModel.startSubscriptionPayment(plan, method, coupon.trim().ifBlank { null }) },
            enabled = !payment.isCreatingPayment,
        ) { Text("去支付") }
        payment.pendingOrderId?.let { orderId ->
            Text("订单 $orderId · ${payment.pendingPlanTitle.orEmpty()} · ${payment.pendingMethodTitle.orEmpty()}", style = MaterialTheme.typography.bodySmall)
        }
        payment.pendingStatusText?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        // Status refresh is offered only while an order is pending, and it is disabled during a
        // check.
        if (payment.pendingOrderId != null) {
            OutlinedButton(onClick = viewModel::refreshPendingPaymentStatus, enabled = !payment.isCheckingPaymentStatus) { Text("刷新状态") }
        }
    }
}

/**
 * Keeps only digits, and at most the first four of them; pasting 12a345 yields 1234.
 */
@Composable
private fun PinField(value: String, label: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(4)) },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The confirm label is fixed to 确认删除, so this dialog fits deletion prompts only.
 */
@Composable
private fun ConfirmDialog(title: String, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("确认删除") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Maps the tone strings from the overview cards. ORANGE maps to the gold colour, and any tone not
 * listed falls back to gray.
 */
private fun toneColor(tone: String): Color = when (tone) {
    "GREEN" -> JinGreen
    "PRIMARY" -> JinPrimary
    "ORANGE" -> JinGold
    "RED" -> JinWarmRed
    else -> Color.Gray
}

/**
 * What this app itself does with the data it holds; there is no other text for these sheets.
 */
private fun complianceSections(kind: ParentCenterSheetKind): List<ComplianceSectionUiState> = when (kind) {
    ParentCenterSheetKind.PRIVACY_POLICY -> listOf(
        ComplianceSectionUiState(
            title = "隐私政策",
            lines = listOf(
                "本应用保存：家长邮箱和登录凭证；孩子的昵称、年龄、账号和 PIN；任务、打卡记录、打卡照片、签名和金币流水。",
                "这些数据保存在本机，并按家庭码同步到家庭云端，供绑定同一家庭码的设备读取。",
                "打卡照片上传到云端存储，只用于家长审核和孩子的成长档案。",
                "家长访问 PIN 只保存摘要。删除账号会请求服务器删除账号，并清除本机的家长和孩子登录。",
            ),
        ),
    )
    else -> listOf(
        ComplianceSectionUiState(
            title = "服务协议",
            lines = listOf(
                "本应用帮助家长为孩子发布成长任务、审核打卡、结算金币并管理奖励兑换。",
                "金币只是家庭内部的激励记录，不是真实货币。",
                "免费版支持 1 个孩子和 1 个进行中的挑战；会员按所选方案付费，解锁多孩子、不限挑战、智能任务和成长报告。",
                "家长负责孩子账号、PIN 和所发布任务的内容。",
            ),
        ),
    )
}
