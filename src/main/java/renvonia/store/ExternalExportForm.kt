package renvonia.store

/** How an external JS/TS declaration symbol is exported from its module/package. */
enum class ExternalExportForm {
  NAMED,
  DEFAULT,
  /**
   * This is the TypeScript `export =` form, which is separate from an ES `export default`.
   */
  EXPORT_EQUALS,
  NAMESPACE_MEMBER,
}
