package hong.writerpro.com.jinduoduo.data.family

/**
 * File-private, so only InMemoryFamilyRepository.kt can refer to it.
 */
private const val EMPTY_CHILD_ID = "child-empty"
