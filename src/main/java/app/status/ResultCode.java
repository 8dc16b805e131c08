/*
 * Maps result statuses to the integer numbers 0 to 16 in the style of a protobuf-lite enum.
 * fromNumber and internalValueMap go from a number to a constant, and getNumber goes the other
 * way. UNRECOGNIZED stands apart: fromNumber never returns it, and getNumber refuses it.
 */
package app.status;

import com.google.protobuf.Internal;

public enum ResultCode implements Internal.EnumLite {
   OK(0),
   Unknown(1),
   Function_Not_Exist(2),
   InvalidParam(3),
   UnPairedClient(4),
   NotEnoughSpace(5),
   IO_ERROR(6),
   No_Write_Permission(7),
   No_Read_Permission(8),
   Not_Found(9),
   ParamIsNull(10),
   MissingParam(11),
   ParseJsonFail(12),
   CreateFolderFail(13),
   CreateFileFail(14),
   DeleteFileFail(15),
   HaveNotSetSaveFolder(16),
   /**
    * Stores -1, but getNumber throws for this constant instead of returning that value.
    */
   UNRECOGNIZED(-1);

   /**
    * These constants repeat each enum constant's number for use as switch labels. They must stay
    * in step with the constructor arguments and the cases in fromNumber.
    */
   public static final int CreateFileFail_VALUE = 14;
   public static final int CreateFolderFail_VALUE = 13;
   public static final int DeleteFileFail_VALUE = 15;
   public static final int Function_Not_Exist_VALUE = 2;
   public static final int HaveNotSetSaveFolder_VALUE = 16;
   public static final int IO_ERROR_VALUE = 6;
   public static final int InvalidParam_VALUE = 3;
   public static final int MissingParam_VALUE = 11;
   public static final int No_Read_Permission_VALUE = 8;
   public static final int No_Write_Permission_VALUE = 7;
   public static final int NotEnoughSpace_VALUE = 5;
   public static final int Not_Found_VALUE = 9;
   public static final int OK_VALUE = 0;
   public static final int ParamIsNull_VALUE = 10;
   public static final int ParseJsonFail_VALUE = 12;
   public static final int UnPairedClient_VALUE = 4;
   public static final int Unknown_VALUE = 1;
   /**
    * Lets protobuf look up constants by number by delegating to fromNumber, so unknown numbers
    * also give null here.
    */
   private static final Internal.EnumLiteMap<ResultCode> internalValueMap = new Internal.EnumLiteMap<ResultCode>() {
      @Override
      public ResultCode findValueByNumber(int number) {
         return ResultCode.fromNumber(number);
      }
   };
   private static final ResultCode[] VALUES = values();
   private final int value;

   private ResultCode(int value) {
      this.value = value;
   }

   /**
    * For example, 9 gives Not_Found, while -1 or 17 give null, not UNRECOGNIZED.
    */
   public static ResultCode fromNumber(int number) {
      switch(number) {
      case 0:
         return OK;
      case 1:
         return Unknown;
      case 2:
         return Function_Not_Exist;
      case 3:
         return InvalidParam;
      case 4:
         return UnPairedClient;
      case 5:
         return NotEnoughSpace;
      case 6:
         return IO_ERROR;
      case 7:
         return No_Write_Permission;
      case 8:
         return No_Read_Permission;
      case 9:
         return Not_Found;
      case 10:
         return ParamIsNull;
      case 11:
         return MissingParam;
      case 12:
         return ParseJsonFail;
      case 13:
         return CreateFolderFail;
      case 14:
         return CreateFileFail;
      case 15:
         return DeleteFileFail;
      case 16:
         return HaveNotSetSaveFolder;
      default:
         return null;
      }
   }

   @Override
   public final int getNumber() {
      if(this != UNRECOGNIZED) {
         return this.value;
      } else {
         throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
      }
   }
}
