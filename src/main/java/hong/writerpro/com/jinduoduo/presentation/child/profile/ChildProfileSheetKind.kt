package hong.writerpro.com.jinduoduo.presentation.child.profile

/**
 * Entry names double as string keys, as GrowthGuideButton stores "GROWTH_GUIDE".
 */
internal enum class ChildProfileSheetKind {
	GROWTH_GUIDE,
	SERVICE_AGREEMENT,
	PRIVACY_POLICY
}
