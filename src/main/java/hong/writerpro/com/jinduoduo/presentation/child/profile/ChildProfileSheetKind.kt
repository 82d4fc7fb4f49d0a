package hong.writerpro.com.jinduoduo.presentation.child.profile

/**
 * Entry names double as string keys for the open sheet.
 */
internal enum class ChildProfileSheetKind {
	GROWTH_GUIDE,
	SERVICE_AGREEMENT,
	PRIVACY_POLICY
}
