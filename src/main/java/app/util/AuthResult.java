package app.util;

/**
 * The three outcomes of a request: Deny, Agree or Paired.
 */
public enum AuthResult {
    Deny, // 拒绝
    Agree, // 允许
    Paired // 配对.
}
