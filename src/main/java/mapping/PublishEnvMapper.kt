package mapping

/** The publishing environment Flutter runs in; map turns Flutter's number into it. */
enum class PublishEnvMapper {
    DEVELOPMENT,
    TEST,
    PRODUCTION;

    companion object {
        @JvmStatic
        fun map(index: Int): PublishEnvMapper = values()[index]
    }
}
