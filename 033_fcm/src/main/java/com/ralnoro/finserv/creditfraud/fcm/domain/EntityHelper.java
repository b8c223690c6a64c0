/*
 * Turns an Entity into boolean flags, one per entity type, plus whether that type is account
 * dependent, so callers can ask yes/no questions instead of switching on the type. It acts as an
 * EntityVisitor: the constructor hands itself to the entity's accept, visit records the type, and
 * the getters only read the stored flags.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

/**
 * Creates a simple wrapper for the Entity types.
 * Note: this isn't terribly stable if other entity types are added, will have to be touched then.
 */
public class EntityHelper implements EntityVisitor
{
   private boolean _isCustomer = false;
   private boolean _isAccount = false;
   private boolean _isCard = false;
   private boolean _isOnlineBankingLogin = false;
   private boolean _isPhoneBankingLogin = false;
   private boolean _isACH;
   private boolean _isWire;
   private boolean _accountDependent;
   private boolean _isT;

   /**
    * All flag state is filled in during construction; if accept does not call back into visit,
    * every getter returns false.
    */
   public EntityHelper(Entity entity)
   {
      entity.accept(this);
   }

   /**
    * Sets at most one type flag per call and never clears one, so a second visit with another type
    * would leave two flags true.
    */
   public void visit(Entity entity)
   {
      switch (entity.getEntityType())
      {
         case CUSTOMER:
            _isCustomer = true;
            break;
         case ACCOUNT:
            _isAccount = true;
            break;
         case CARD:
            _isCard = true;
            break;
         case PHONE_USER_ID:
            _isPhoneBankingLogin = true;
            break;
         case ONLINE_USER_ID:
            _isOnlineBankingLogin = true;
            break;
         case ACH:
            _isACH = true;
            break;
         case WIRE:
            _isWire = true;
            break;
         case T:
            _isT = true;
            break;
         // Types not listed here set no flag but still update the account-dependent value below.
         default:
            break;
      }

      // Taken from the enum whichever case matched; a null type has already failed in the switch
      // above.
      _accountDependent = entity.getEntityType().isAccountDependent();
   }

   public boolean isCustomer()
   {
      return _isCustomer;
   }

   public boolean isAccount()
   {
      return _isAccount;
   }

   public boolean isCard()
   {
      return _isCard;
   }

   public boolean isOnlineBankingLogin()
   {
      return _isOnlineBankingLogin;
   }

   public boolean isPhoneBankingLogin()
   {
      return _isPhoneBankingLogin;
   }

   public boolean isACH()
   {
      return _isACH;
   }

   public boolean isWire()
   {
      return _isWire;
   }

   public boolean isT()
   {
      return _isT ;
   }

   public boolean isAccountDependent()
   {
      return _accountDependent;
   }
}
