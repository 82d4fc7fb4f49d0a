package hong.writerpro.com.jinduoduo.domain.model

// Review state of a check-in.
enum class CheckinRecordStatus { PENDING, APPROVED, REJECTED }
